/*
 * Form for changing the account email. Done is enabled while the email is valid and, when
 * hasValidAccount is true, a password has been typed. Submitting runs ChangeEmailTask, whose
 * result comes back to handleChangeResult, which either finishes through the callbacks or marks
 * the field that failed. Password fields are shown only when a password is needed, and they can
 * appear later if the server rejects the password.
 */
package com.allalix.moves.ui.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.R;
import com.allalix.moves.api.AuthResult;
import com.allalix.moves.log.Logger;

public class ChangeEmailFragment extends AccountFormFragment {
    private static final boolean debugEnabled = DeepLinks.debugMode;

    private static final String TAG = Logger.tagFor(ChangeEmailFragment.class);

    private final View.OnFocusChangeListener focusListener = new EmailFocusChangeListener(this);
    private final TextWatcher passwordWatcher = new PasswordTextWatcher(this);
    private final TextWatcher emailWatcher = new EmailTextWatcher(this);

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doneAction.setText(R.string.m_action_button_change);
    }

    /**
     * A password is required only for a valid account: with hasValidAccount true and an empty
     * password the form is invalid; otherwise it is valid whatever the password holds.
     */
    protected boolean isFormValid() {
        boolean formValid = true;
        if (credentialStore.hasValidAccount() && passwordField.getText().length() < 1) {
            formValid = false;
        }
        return formValid;
    }

    @Override
    protected void onSubmit() {
        ChangeEmailTask task = new ChangeEmailTask(this, getActivity(), getEmail(), getPassword());
        // The serial executor runs repeated submissions one after another, never at the same time.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    final boolean validateEmail() {
        if (!isEmailValid()) {
            showFieldError(emailField, R.string.m_account_error_invalid_email);
            return false;
        }
        return true;
    }

    /**
     * A null result means the task hit an I/O, parse or outdated-version failure, so it is
     * reported as a network error.
     */
    void handleChangeResult(AuthResult result) {
        if (result == null) {
            callbacks.onAccountNetworkError();
            return;
        }
        if (result.success) {
            callbacks.onChangeEmailCompleted();
            return;
        }
        final String errorId = result.errorId;
        if ("email_already_exists".equals(errorId)) {
            showFieldError(emailField, R.string.m_account_error_email_already_exists);
        } else if ("invalid_email".equals(errorId)) {
            showFieldError(emailField, R.string.m_account_error_invalid_email);
        } else if ("incorrect_password".equals(errorId)) {
            // The password fields were hidden for this account, so they are revealed to let the
            // user give the password the server asked for; the toast is shown only while the
            // fragment is still attached.
            if (!credentialStore.hasValidAccount()) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    Toast.makeText(activity, R.string.m_account_change_email_already_confirmed,
                            Toast.LENGTH_LONG).show();
                }
                setPasswordFieldsVisible(true);
            }
            showFieldError(passwordField, R.string.m_account_error_invalid_password);
        } else {
            callbacks.onAccountError(result);
        }
    }

    @Override
    protected void setupListeners() {
        // Super runs first: it focuses the email field and sets the password field's editor
        // listener.
        super.setupListeners();
        emailField.setOnFocusChangeListener(focusListener);
        emailField.addTextChangedListener(emailWatcher);

        emailTitle.setVisibility(View.VISIBLE);
        title.setVisibility(View.VISIBLE);
        title.setText(getString(R.string.m_account_change_email_title,
                credentialStore.getAccountName()));
        // Decided once at setup, which also chooses the field that carries the send action.
        setPasswordFieldsVisible(credentialStore.hasValidAccount());
    }

    private void setPasswordFieldsVisible(boolean visible) {
        if (visible) {
            passwordField.setVisibility(View.VISIBLE);
            passwordTitle.setVisibility(View.VISIBLE);
            forgotPasswordLink.setVisibility(View.VISIBLE);
            // When visible, the send action sits on the password field, the last one the user
            // fills; when hidden, it moves to the email field.
            passwordField.setImeActionLabel(getString(R.string.m_account_ime_action_change), EditorInfo.IME_ACTION_SEND);
            passwordField.setOnEditorActionListener(editorActionListener);
        } else {
            emailField.setImeActionLabel(getString(R.string.m_account_ime_action_change), EditorInfo.IME_ACTION_SEND);
            emailField.setOnEditorActionListener(editorActionListener);
            passwordTitle.setVisibility(View.GONE);
            passwordField.setVisibility(View.GONE);
            forgotPasswordLink.setVisibility(View.GONE);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Added on resume and removed on pause, so the watcher is attached once per visible period
        // and never twice.
        passwordField.addTextChangedListener(passwordWatcher);
    }

    @Override
    public void onPause() {
        passwordField.removeTextChangedListener(passwordWatcher);
        super.onPause();
    }
}
