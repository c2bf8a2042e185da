/*
 * Turns the account form into a sign-in form. The done action is enabled only when the email
 * passes isEmailValid and the password is non-empty, the email is checked when its field loses
 * focus, and submitting runs SignInTask. A first attempt does not accept conflicts; if RESULT_OK
 * later reaches resultReceiver, sign-in runs again with conflicts accepted.
 */
package com.allalix.moves.ui.account;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.R;
import com.allalix.moves.log.Logger;
import com.allalix.moves.ui.campaigns.SimpleTextWatcher;

public class SignInFragment extends AccountFormFragment {

    static final String TAG = Logger.tagFor(SignInFragment.class);
    static final boolean DEBUG = DeepLinks.debugMode;

    private final View.OnFocusChangeListener focusListener = new FocusChangeListener(this);
    private final SimpleTextWatcher watcher = new SignInWatcher(this);

    /**
     * Built with new Handler(), so replies are dispatched on the looper of the thread that
     * constructs the fragment; any result code other than RESULT_OK is ignored.
     */
    final ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // conflict accepted, sign in
            if (Activity.RESULT_OK == resultCode) {
                if (DEBUG) Logger.logDebug(TAG, "conflict accepted, sign-in");
                startSignIn(true);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        emailTitle.setVisibility(View.GONE);
        passwordTitle.setVisibility(View.GONE);
        doneAction.setLabel(R.string.m_action_button_signin);
        forgotPasswordLink.setVisibility(View.VISIBLE);
        forgotPasswordLink.setText(R.string.m_account_action_forgot_password);
        forgotPasswordLink.setOnClickListener(new EmailSubmitClickListener(this));
        emailField.setOnFocusChangeListener(focusListener);
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();
        passwordField.setImeActionLabel(getString(R.string.m_account_action_signin), EditorInfo.IME_ACTION_SEND);
    }

    @Override
    public void onResume() {
        super.onResume();
        emailField.addTextChangedListener(watcher);
        passwordField.addTextChangedListener(watcher);
        // Watchers attach on resume and detach in onPause, so the initial button state has to be
        // computed here directly.
        doneAction.setEnabled(canSubmit());
    }

    @Override
    public void onPause() {
        emailField.removeTextChangedListener(watcher);
        passwordField.removeTextChangedListener(watcher);
        super.onPause();
    }

    @Override
    protected boolean canSubmit() {
        return isEmailValid() && isPasswordFilled();
    }

    @Override
    protected void onSubmit() {
        startSignIn(false);
    }

    private void startSignIn(boolean acceptConflict) {
        String email = getEmail();
        FragmentActivity activity = getActivity();
        // Email and password are read at call time, so the conflict retry from resultReceiver uses
        // the field contents at that moment, not those of the first attempt.
        new SignInTask(this, getActivity(), email, getPassword(), acceptConflict, activity)
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
    }

    private boolean isPasswordFilled() {
        // Any single character counts, e.g. "x" passes; password strength is not checked when
        // signing in.
        return getPassword().length() >= 1;
    }

    /**
     * Called from FocusChangeListener, which ignores the return value; it sets the field error but
     * leaves the done action to canSubmit.
     */
    final boolean validateEmail() {
        if (!isEmailValid()) {
            emailField.setError(getString(R.string.m_account_error_invalid_email));
            return false;
        }
        return true;
    }
}
