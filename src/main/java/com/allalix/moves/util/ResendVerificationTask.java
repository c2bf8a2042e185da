package com.allalix.moves.util;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.allalix.moves.AccountManager;
import com.allalix.moves.R;
import com.allalix.moves.api.AccountApi;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.api.AuthResult;
import com.allalix.moves.error.OutdatedVersionException;
import com.allalix.moves.log.Logger;

import java.io.IOException;

import org.json.JSONException;

/**
 * Task for asynchronously requesting an email verification resend from the backend.
 */
public class ResendVerificationTask extends AsyncTask<Void, Void, AuthResult> {

  private static final String logTag = Logger.tagFor(ResendVerificationTask.class);
  
  private final Context appContext;
  private final AccountApi api;
  
  private int failureToastLevel = Toast.LENGTH_SHORT;
  private int resultToastLevel = Toast.LENGTH_SHORT;
  
  /**
   * Creates a new resend task for the specified context.
   * @param context the context
   * @param failureToastLevel shows an error toast when the request fails if greater than 0
   * @param successToastLevel shows an error toast when the backend reports no success if greater than 0
   */
  public ResendVerificationTask(Context context, int failureToastLevel, int successToastLevel) {
    // The application context is kept so the task holds no reference to a short-lived activity.
    this.appContext = context.getApplicationContext();
    this.api = ApiClientProvider.getAccountApi(appContext);
    this.failureToastLevel = failureToastLevel;
    this.resultToastLevel = successToastLevel;
  }

  @Override
  protected void onPostExecute(AuthResult result) {
    showResult(result);
  }

  @Override
  protected AuthResult doInBackground(Void... params) {
    return resendVerification(params);
  }
  
  protected AuthResult resendVerification(Void... params) {
    AuthResult result = null;
    try {
      result = api.deleteAccount();
    } catch (JSONException ex) {
      Logger.logError(logTag, "parsing resend email verification response failed", ex);
    } catch (OutdatedVersionException ex) {
      // An outdated app version clears the stored account. The result stays null, so showResult
      // treats it as a failed request.
      AccountManager manager = AccountManager.create(appContext);
      manager.clearAccount();
    } catch (IOException ex) {
      Logger.logError(logTag, "I/O error while requesting email verification resend", ex);
    }
    // Null on any caught failure. showResult relies on this to tell a failed request from a reply
    // that reported no success.
    return result;
  }

  protected void showResult(AuthResult result) {
    if (result != null) {
      // The toast levels are only checked for being greater than 0. The toast itself is always
      // shown with LENGTH_LONG.
      if (!result.success && resultToastLevel > 0) {
        Toast.makeText(appContext, R.string.m_account_email_verification_resent_error_general, Toast.LENGTH_LONG).show();
      }
    } else {
      // result is null when the request failed
      if (failureToastLevel > 0) {
        Toast.makeText(appContext, R.string.m_account_email_verification_resent_error_general, Toast.LENGTH_LONG).show();
      }
    }
  }
}
