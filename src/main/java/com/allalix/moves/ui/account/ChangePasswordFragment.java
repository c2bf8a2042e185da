/*
 * Turns the account-creation form into a change-password screen. It shows the new-password fields,
 * hides email, and rewires focus and keyboard actions so that only the repeat field submits. A
 * text watcher, attached in onResume and removed in onPause, re-checks canSubmit on each edit.
 * onSubmit checks that the two new passwords match and differ from the stored email, then starts
 * ChangePasswordTask. The task's result comes back through handleCreateResult.
 */
package com.allalix.moves.ui.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.R;
import com.allalix.moves.api.AuthResult;
import com.allalix.moves.log.Logger;

public class ChangePasswordFragment extends CreateAccountFragment {
    private static final boolean DEBUG = DeepLinks.debugMode;
    private static final String TAG = Logger.tagFor(ChangePasswordFragment.class);
    private final TextWatcher textWatcher = new ChangePasswordWatcher(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relabels the inherited done action as the change button.
        doneAction.setLabel(R.string.m_action_button_change);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void setupListeners() {
        // Runs after the parent's wiring, so the visibility and listener changes below replace
        // what the parent set up.
        super.setupListeners();
        newPasswordField.setVisibility(View.VISIBLE);
        newPasswordAgainField.setVisibility(View.VISIBLE);
        forgotPasswordLink.setVisibility(View.VISIBLE);

        passwordField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        passwordField.setImeActionLabel(getString(R.string.m_account_ime_action_next), EditorInfo.IME_ACTION_NEXT);

        emailField.setVisibility(View.GONE);
        passwordTitle.setVisibility(View.VISIBLE);
        passwordTitle.setText(R.string.m_account_change_password_password_title);

        microcopy.setVisibility(View.VISIBLE);
        newPasswordTitle.setVisibility(View.VISIBLE);

        // Clearing these drops the parent's focus-loss validation and editor-action submit on the
        // current-password field, so its NEXT key only moves focus on.
        passwordField.setOnFocusChangeListener(null);
        passwordField.setOnEditorActionListener(null);

        // next field
        newPasswordAgainField.setOnFocusChangeListener(null);
        // Only the repeat field submits the form from the keyboard, through editorActionListener.
        newPasswordAgainField.setImeOptions(EditorInfo.IME_ACTION_SEND);
        newPasswordAgainField.setImeActionLabel(getString(R.string.m_account_ime_action_change), EditorInfo.IME_ACTION_SEND);
        newPasswordAgainField.setOnEditorActionListener(editorActionListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        microcopy.setText(R.string.m_account_microcopy_account_password_empty);
    }

    @Override
    public void onActivityCreated(Bundle icicle) {
        super.onActivityCreated(icicle);
    }

    @Override
    protected void registerWatchers() {
        // Here only the new password field carries passwordWatcher, and unregisterWatchers removes
        // it from the same field.
        newPasswordField.addTextChangedListener(passwordWatcher);
    }

    @Override
    protected void unregisterWatchers() {
        newPasswordField.removeTextChangedListener(passwordWatcher);
    }

    @Override
    protected boolean canSubmit() {
        // The current password only needs to be non-empty, while both new fields need at least 6
        // characters. For example, a 5-character repeat keeps the button disabled.
        return !TextUtils.isEmpty(passwordField.getText())
                && newPasswordField.getText().length() >= 6
                && newPasswordAgainField.getText().length() >= 6;
    }

    @Override
    protected void onSubmit() {
        // When the new passwords differ, both fields are marked: a raw error on the repeat field
        // and showFieldError on the first. Nothing is sent.
        if(!newPasswordField.getText().toString().equals(newPasswordAgainField.getText().toString())) {
            final String error = getString(R.string.m_account_error_passwords_dont_match);
            newPasswordAgainField.setError(error);
            showFieldError(newPasswordField, R.string.m_account_error_passwords_dont_match);

        } else if (credentialStore.getEmail().equals(newPasswordField.getText().toString())) {
            // A new password equal to the account email is rejected as invalid before any request.
            newPasswordField.setError(getString(R.string.m_account_error_invalid_password));
        } else {
            // Passes the current password, then the new one. The serial executor runs tasks one at
            // a time in submission order.
            new ChangePasswordTask(this, getActivity(),
                    passwordField.getText().toString(),
                    newPasswordField.getText().toString()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // These listeners are removed in onPause, so repeated resumes never stack duplicate
        // watchers.
        passwordField.addTextChangedListener(textWatcher);
        newPasswordField.addTextChangedListener(textWatcher);
        newPasswordAgainField.addTextChangedListener(textWatcher);
    }

    @Override
    public void onPause() {
        passwordField.removeTextChangedListener(textWatcher);
        newPasswordField.removeTextChangedListener(textWatcher);
        newPasswordAgainField.removeTextChangedListener(textWatcher);
        super.onPause();
    }

    /**
     * A null result, from a caught exception or a null API reply, is reported as a network error.
     * An incorrect_password error id is shown on the current-password field, and any other failure
     * goes to callbacks.
     */
    void handleCreateResult(final AuthResult result) {
        if(result == null) {
            callbacks.onAccountNetworkError();
        } else if(result.success) {
            callbacks.onChangePasswordCompleted();
        } else if("incorrect_password".equals(result.errorId)) {
            showFieldError(passwordField, R.string.m_account_error_invalid_password);
        } else {
            callbacks.onAccountError(result);
        }
    }
}
