/*
 * Sends the password-reset request for ForgotPasswordFragment on top of the AccountTask base. The
 * constructor tells the base which views to show, which buttons to manage and which link to
 * disable. request performs the API call, and the result goes back to fragment.handleResult.
 */
package com.allalix.moves.ui.account;

import android.content.Context;

import com.allalix.moves.api.AccountApi;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.api.AuthResult;

import java.io.IOException;

import org.json.JSONException;

class SendResetEmailTask extends AccountTask {

    final ForgotPasswordFragment fragment;

    private final String email;

    public SendResetEmailTask(ForgotPasswordFragment fragment, Context context, String email) {
        super(fragment, context);
        this.fragment = fragment;
        this.email = email;

        setShowViews(fragment.progressBar);
        setButtons(fragment.doneAction, fragment.cancelAction);
        setDisabledViews(fragment.forgotPasswordLink);
    }

    protected void onResult(AuthResult result) {
        // Called explicitly because onPostExecute is overridden below; skipping it would drop the
        // base class's post-execute handling.
        super.onPostExecute(result);
        fragment.handleResult(result);
    }

    protected AuthResult requestReset(Context context) throws IOException, JSONException {
        AccountApi api = ApiClientProvider.getAccountApi(context);
        return api.loginWithToken(email);
    }

    @Override
    protected Object request(Context context) throws IOException, JSONException {
        return requestReset(context);
    }

    @Override
    protected void onPostExecute(Object result) {
        onResult((AuthResult) result);
    }
}
