/*
 * Reuses the account form to request a password-reset email: the password row is hidden and the
 * email field's IME action becomes send. The email is prefilled, the button is enabled once the
 * field holds a character, and submitting runs SendResetEmailTask. Its result comes back through
 * handleResult and is routed to a callback or to an inline field error.
 */
package com.allalix.moves.ui.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.allalix.moves.R;
import com.allalix.moves.api.AuthResult;
import com.allalix.moves.ui.campaigns.SimpleTextWatcher;

public class ForgotPasswordFragment extends AccountFormFragment {

    private final SimpleTextWatcher watcher = new ForgotPasswordWatcher(this);

    public ForgotPasswordFragment() {
        super();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        passwordField.setVisibility(View.GONE);
        passwordTitle.setVisibility(View.GONE);
        microcopy.setVisibility(View.GONE);
        title.setVisibility(View.VISIBLE);
        emailTitle.setVisibility(View.VISIBLE);
        emailField.setImeActionLabel(getString(R.string.m_account_ime_action_send), EditorInfo.IME_ACTION_SEND);
        emailField.setHint(null);
        emailField.setOnEditorActionListener(editorActionListener);
        doneAction.setLabel(R.string.m_account_action_send_email);
        title.setText(R.string.m_account_forgot_password_form_title);
        emailTitle.setText(R.string.m_account_forgot_password_email_title);

        // An email passed in the intent takes precedence over the stored one; TextUtils.isEmpty
        // treats null and "" alike, so either falls back to the profile store.
        String email = getActivity().getIntent().getStringExtra(AccountBaseFragment.emailExtraKey);
        if (!TextUtils.isEmpty(email)) {
            emailField.setText(email);
        } else if (credentialStore.hasEmail()) {
            emailField.setText(credentialStore.getEmail());
        }

        // Needed because the watcher is only attached in onStart, so prefilled text would not
        // otherwise update the button.
        updateButton(getEmail());
    }

    @Override
    public void onStart() {
        super.onStart();
        emailField.addTextChangedListener(watcher);
    }

    @Override
    public void onStop() {
        super.onStop();
        emailField.removeTextChangedListener(watcher);
    }

    @Override
    protected void onSubmit() {
        new SendResetEmailTask(this, getActivity(), getEmail()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
    }

    /**
     * One character is enough, e.g. "" disables and "a" enables; format errors surface later
     * through an invalid_email result.
     */
    void updateButton(CharSequence s) {
        if (s.length() >= 1) {
            doneAction.setEnabled(true);
        } else {
            doneAction.setEnabled(false);
        }
    }

    void handleResult(AuthResult result) {
        // handle response
        if (result == null) {
            callbacks.onAccountNetworkError();
        } else if (result.success) {
            callbacks.onForgotPasswordClick();
        } else if ("invalid_email".equals(result.errorId)) {
            showFieldError(emailField, R.string.m_account_error_invalid_email);
        } else {
            callbacks.onAccountError(result);
        }
    }
}
