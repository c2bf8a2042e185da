package com.allalix.moves.ui.account;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.allalix.moves.api.AuthResult;

import org.json.JSONObject;

/**
 * Implemented by the activity hosting the account fragments; the fragments and their tasks report
 * clicks and request results through it.
 */
public interface AccountCallbacks {

    void onCreateClick();

    void onSignInClick();

    void onSignOutClick();

    void onBackPressedFromAccount();

    void onChangeEmailCompleted();

    void onChangePasswordCompleted();

    void onExportDataClick();

    /**
     * The reset email was sent.
     */
    void onForgotPasswordClick();

    void onDeleteAccountClick();

    /**
     * The password (null for an account without one) was accepted; deletion may be confirmed.
     */
    void onPasswordValidatedForDataDeletion(String password);

    void onSignInCompleted();

    /**
     * Sending RESULT_OK to result retries the sign-in with the conflict accepted.
     */
    void onSignInConflict(JSONObject data, ResultReceiver result);

    void onSignInError(JSONObject errors);

    void onChangeEmailClick();

    void onChangePasswordClick();

    /**
     * Opens the forgot-password form; arguments may carry the email.
     */
    void openSimpleAccount(Bundle arguments);

    void onCreateAccountCompleted();

    void onAccountNetworkError();

    void onAccountError(AuthResult result);
}
