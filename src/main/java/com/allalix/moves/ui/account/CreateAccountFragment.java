/*
 * The create-account form, with an email and a password field. Submit is allowed only when the
 * email is valid and the password has at least 6 characters and differs from the email. Text
 * watchers are added in onStart and removed in onStop. onFieldFocusChanged and
 * showPasswordStrength write hints and a coloured strength label into the microcopy view. onSubmit
 * runs CreateAccountTask on the serial executor, and handleCreateResult turns its result into a
 * host callback or an error on one field.
 */
package com.allalix.moves.ui.account;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.R;
import com.allalix.moves.api.AuthResult;
import com.allalix.moves.log.Logger;
import com.allalix.moves.ui.widget.PasswordStrenghtValidator;
import com.allalix.moves.util.StringUtils;

public class CreateAccountFragment extends AccountFormFragment {

    private static final boolean DEBUG = DeepLinks.debugMode;
    static final String TAG = Logger.tagFor(CreateAccountFragment.class);

    protected PasswordStrenghtValidator passwordValidator;
    /**
     * Reused for every strength message; showPasswordStrength empties it before each use.
     */
    protected StringBuilder strengthMessage = new StringBuilder();

    protected final View.OnFocusChangeListener focusListener = new AccountFocusListener(this);
    protected final TextWatcher passwordWatcher = new PasswordLengthWatcher(this);

    private final TextWatcher emailWatcher = new FormValidationWatcher(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        passwordValidator = new PasswordStrengthChecker(this, getActivity());
        // The validator view stays hidden; strength is shown only as microcopy text.
        passwordValidator.setVisibility(View.GONE);

        // Relabels the inherited done button for account creation.
        doneAction.setLabel(R.string.m_action_button_create);
    }

    protected boolean isPasswordDifferent() {
        return !emailField.getText().toString().equals(passwordField.getText().toString())
                && passwordField.getText().length() >= 6;
    }

    @Override
    protected boolean canSubmit() {
        return isPasswordDifferent() && isEmailValid();
    }

    final boolean validatePassword() {
        boolean isValid = true;

        // Rejects a password that is not valid UTF-8 and marks the password field with an error.
        if(!StringUtils.isValidUtf8(getPassword())) {
            showFieldError(passwordField, R.string.m_account_error_invalid_password);
            isValid = false;
        }

        return isValid;
    }

    final boolean validateEmail() {
        boolean isValid = true;

        if(!isEmailValid()) {
            showFieldError(emailField, R.string.m_account_error_invalid_email);
            isValid = false;
        }

        return isValid;
    }

    @Override
    protected void onSubmit() {
        // Both fields are read here on the UI thread. SERIAL_EXECUTOR runs queued tasks one at a
        // time, in the order they were submitted.
        new CreateAccountTask(this, getActivity(), emailField.getText().toString(), passwordField.getText().toString()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Called by CreateAccountTask. ChangePasswordFragment overrides it for its own task's result;
     * CreateAccountTask only runs for the create form.
     */
    void handleCreateResult(final AuthResult result) {
        // A null result is reported as a network error, with no field error shown.
        if(result == null) {
            callbacks.onAccountNetworkError();
        } else if(result.success) {
            callbacks.onCreateAccountCompleted();
        } else {
            final String errorId = result.errorId;

            // Each constant is compared against errorId, so a null errorId matches none of them
            // and reaches onAccountError.
            if("user_already_has_email".equals(errorId)) {
                // This error is shown in the form's label rather than on a field.
                onLabelChanged(R.string.m_account_error_already_has_email);
            } else if("email_already_exists".equals(errorId)) {
                showFieldError(emailField, R.string.m_account_error_email_already_exists, true);
            } else if("invalid_email".equals(errorId)) {
                showFieldError(emailField, R.string.m_account_error_invalid_email, true);
            } else if("invalid_password".equals(errorId)) {
                showFieldError(passwordField, R.string.m_account_error_invalid_password, true);
            } else {
                callbacks.onAccountError(result);
            }
        }
    }

    protected void onFieldFocusChanged(View view, boolean hasFocus) {
        if(hasFocus) {
            if(view == emailField) {
                microcopy.setText(getString(R.string.m_account_microcopy_account_create_default));
            } else if(view == passwordField) {
                // Only the length is measured here. Under 6 characters the empty-password hint is
                // shown instead of a strength check.
                final int strength = passwordField.getText().length();

                if(strength < 6) {
                    microcopy.setText(getString(R.string.m_account_microcopy_account_password_empty));
                } else {
                    passwordValidator.validate(passwordField.getText().toString());
                }
            }
        }
    }

    final void showPasswordStrength(final int strength) {
        // Clears the previous message so the prefix is not appended twice.
        strengthMessage.setLength(0);
        strengthMessage.append(getString(R.string.m_account_microcopy_account_password_prefix))
                       .append(" ");

        final String strengthMessageValue;
        final int strengthColor;

        switch(strength) {
            // Returns before anything is shown, so the microcopy keeps its current text.
            case -1: return;

            case 0:
                strengthMessageValue = getString(R.string.m_account_microcopy_account_password_s0);
                strengthColor = getResources().getColor(R.color.m_account_password_strength0);
                break;

            case 1:
                strengthMessageValue = getString(R.string.m_account_microcopy_account_password_s1);
                strengthColor = getResources().getColor(R.color.m_account_password_strength1);
                break;

            case 2:
                strengthMessageValue = getString(R.string.m_account_microcopy_account_password_s2);
                strengthColor = getResources().getColor(R.color.m_account_password_strength2);
                break;

            case 3:
                strengthMessageValue = getString(R.string.m_account_microcopy_account_password_s3);
                strengthColor = getResources().getColor(R.color.m_account_password_strength3);
                break;

            case 4:
                strengthMessageValue = getString(R.string.m_account_microcopy_account_password_s4);
                strengthColor = getResources().getColor(R.color.m_account_password_strength4);
                break;

            // Values other than -1 to 4 are logged and leave the microcopy unchanged.
            default:
                Logger.logWarning(TAG, "unexpected password strength: " + strength);
                return;
        }

        // The spans cover only the strength word. Example: with a 9-character prefix plus the
        // space, startIndex is 10 and endIndex is 10 plus the word's length.
        final int startIndex = strengthMessage.length();
        strengthMessage.append(strengthMessageValue);
        final int endIndex = strengthMessage.length();

        final SpannableString string = new SpannableString(strengthMessage.toString());
        string.setSpan(new ForegroundColorSpan(strengthColor), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        microcopy.setText(string);
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();

        // The microcopy view is made visible here, since this form writes hints into it.
        microcopy.setVisibility(View.VISIBLE);

        emailField.setOnFocusChangeListener(focusListener);
        passwordField.setOnFocusChangeListener(focusListener);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Added here and removed in onStop, so a stop and a later start never register the same
        // watcher twice.
        registerWatchers();

        showMicrocopy(R.string.m_account_microcopy_account_create_default);
        // Focusing the email field first puts the cursor where the form begins.
        emailField.requestFocus();
    }

    protected void registerWatchers() {
        emailField.addTextChangedListener(emailWatcher);
        passwordField.addTextChangedListener(passwordWatcher);
    }

    protected void unregisterWatchers() {
        emailField.removeTextChangedListener(emailWatcher);
        passwordField.removeTextChangedListener(passwordWatcher);
    }

    @Override
    public void onStop() {
        // The watchers are removed before the superclass stops.
        unregisterWatchers();
        super.onStop();
    }
}
