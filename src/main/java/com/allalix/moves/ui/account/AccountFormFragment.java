/*
 * Base for the email and password forms. It puts a Cancel/Done pair in the action bar, inflates
 * one shared form layout and exposes the fields, so subclasses and their tasks can read, validate
 * and lock them. Clicks and the keyboard send action come back through onCancel and onSubmit,
 * which subclasses override. Done starts disabled and is enabled by subclass validation, and
 * progress is shown by swapping the microcopy text for the progress bar.
 */
package com.allalix.moves.ui.account;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.R;
import com.allalix.moves.log.Logger;
import com.allalix.moves.util.StringUtils;

public abstract class AccountFormFragment extends AccountBaseFragment {
    static final boolean debugEnabled = DeepLinks.debugMode;

    static final String TAG = Logger.tagFor(AccountFormFragment.class);
    protected ActionButton cancelAction;
    protected ActionButton doneAction;
    protected EditText emailField;
    protected TextView emailTitle;
    protected ProgressBar progressBar;
    protected TextView forgotPasswordLink;
    protected TextView microcopy;
    protected EditText newPasswordAgainField;
    protected EditText newPasswordField;
    protected TextView newPasswordTitle;
    protected EditText passwordField;
    protected TextView passwordTitle;
    protected ViewGroup rootView;
    protected TextView title;
    /**
     * A single shared listener, so it can be attached to whichever field currently carries the
     * send action.
     */
    protected TextView.OnEditorActionListener editorActionListener = new EditorActionListener(this);

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated without a parent because the action bar takes the view over in setCustomView.
        final LinearLayout customView = (LinearLayout)getLayoutInflater(savedInstanceState).inflate(
                R.layout.m_actionbar_customview_done_cancel, null, false);
        cancelAction = ActionButton.create(customView, R.id.m_action_button_cancel,
                R.string.m_action_button_cancel, new CancelClickListener(this));
        doneAction = ActionButton.create(customView, R.id.m_action_button_done,
                R.string.m_action_button_create, new DoneClickListener(this));
        // Starts disabled so an empty form cannot be submitted; subclasses enable it once their
        // checks pass, and EditorActionListener also checks this flag before submitting.
        doneAction.setEnabled(false);
        ActionBar actionBar = getActionBarCompat();
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The second argument is the mask: of the three masked flags only DISPLAY_SHOW_CUSTOM is
        // set, so home and title are hidden and only the Cancel/Done view shows.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM
                | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup)inflater.inflate(R.layout.m_fragment_account_form, container, false);
        emailField = (EditText)rootView.findViewById(R.id.m_account_uid);
        passwordField = (EditText)rootView.findViewById(R.id.m_account_password);
        microcopy = (TextView)rootView.findViewById(R.id.m_microcopy);
        progressBar = (ProgressBar)rootView.findViewById(R.id.m_progress);
        emailTitle = (TextView)rootView.findViewById(R.id.m_email_title);
        passwordTitle = (TextView)rootView.findViewById(R.id.m_password_title);
        title = (TextView)rootView.findViewById(R.id.m_title);
        forgotPasswordLink = (TextView)rootView.findViewById(R.id.m_forgot_password);
        newPasswordAgainField = (EditText)rootView.findViewById(R.id.m_account_password_new_again);
        newPasswordField = (EditText)rootView.findViewById(R.id.m_account_password_new);
        newPasswordTitle = (TextView)rootView.findViewById(R.id.m_password_new_title);
        // Runs after every lookup above so overrides can use any field; an override should call
        // super to keep the initial focus and the password and link listeners.
        setupListeners();
        return rootView;
    }

    protected void setupListeners() {
        emailField.requestFocus();
        passwordField.setOnEditorActionListener(editorActionListener);
        forgotPasswordLink.setOnClickListener(new ForgotPasswordLinkListener(this));
    }

    protected String getEmail() {
        return emailField.getText().toString();
    }

    protected String getPassword() {
        return passwordField.getText().toString();
    }

    protected void showMicrocopy(int textResId) {
        microcopy.setText(textResId);
    }

    /**
     * Default does nothing; a hook for subclasses.
     */
    protected void onLabelChanged(int labelResId) {
        // no-op
    }

    /**
     * Default is false; subclasses may override.
     */
    protected boolean canSubmit() {
        return false;
    }

    protected void showFieldError(EditText field, int error) {
        showFieldError(field, error, false);
    }

    /**
     * Shows the string resource as the field's error marker; with shouldFocus false the cursor
     * stays where it is.
     */
    protected void showFieldError(EditText field, int error, boolean shouldFocus) {
        field.setError(getString(error));
        if (shouldFocus) {
            field.requestFocus();
        }
    }

    /**
     * Enables or disables Cancel and Done together, for example to lock the form while a request
     * runs.
     */
    protected void setButtonsEnabled(boolean enabled) {
        cancelAction.setEnabled(enabled);
        doneAction.setEnabled(enabled);
    }

    protected boolean isEmailValid() {
        // What counts as a valid address is decided by StringUtils.isValidEmail.
        return StringUtils.isValidEmail(emailField.getText());
    }

    protected void onCancel() {
        callbacks.onBackPressedFromAccount();
    }

    protected void onSubmit() {
        // override in subclasses
    }

    /**
     * Microcopy and progress bar take turns; GONE frees the microcopy's space for the bar, and
     * hideProgress reverses it.
     */
    protected void showProgress() {
        microcopy.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    protected void hideProgress() {
        progressBar.setVisibility(View.GONE);
        microcopy.setVisibility(View.VISIBLE);
    }
}
