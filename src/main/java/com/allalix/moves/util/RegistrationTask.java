package com.allalix.moves.util;

import android.content.Context;
import android.os.AsyncTask;

import com.allalix.moves.AppConfig;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.api.AccountApi;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.error.ApiIOException;
import com.allalix.moves.log.Logger;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the user with the backend and stores the returned registration data.
 */
public class RegistrationTask extends AsyncTask<Void, Void, Boolean> {

  /**
   * Action name for a completed registration.
   */
  public static final String registeredAction = AppConfig.actionKey("ACTION_REGISTERED");

  private static final String logTag = Logger.tag("RegistrationTask");

  // context
  private Context context;
  // store for persisting and retrieving login profiles
  private ProfileStore registration;
  // account API client (for login)
  private AccountApi client;

  /**
   * Creates a new registration task using {@link ProfileStore#getInstance(android.content.Context)}
   * and {@code ApiClientProvider.getAccountApi(context)} for obtaining the client.
   * @param context the context
   */
  public RegistrationTask(Context context) {
    this(context, ApiClientProvider.getAccountApi(context));
  }
  
  /**
   * Creates a new registration task with the specified parameters.
   * @param context the context
   * @param client the API client 
   */
  public RegistrationTask(Context context, AccountApi client) {
    this.context = context;
    this.registration = ProfileStore.getInstance(context);
    this.client = client;
  }
  
  @Override
  protected void onPostExecute(Boolean result) {
    handleResult(result);
  }
  
  @Override
  protected Boolean doInBackground(Void... params) {
    return doRegistration(params);
  }
  
  /**
   * The result is never null here, because doRegistration always returns a boolean, so the
   * unboxing cannot fail.
   */
  protected void handleResult(Boolean result) {
    if (result) {
      registration.startProfileService(context);
    }
  }
  
  protected Boolean doRegistration(Void... params) {
    if (registration.isRegistered()) {
      // Already registered: no login request is made, and handleResult still starts the profile
      // service because the result is true.
      return true;
    }
    boolean ok = false;
    // Only ApiIOException, IOException, JSONException and IllegalStateException are turned into
    // false; any other exception propagates out of the task.
    try {
      JSONObject reg = client.login(DeviceInfo.getVersionName(context),
          DeviceInfo.getDeviceName(context));
      // The registration is stored before the provider is reset, so API clients created after the
      // reset are built once the registration is saved.
      registration.setRegistration(reg);
      ApiClientProvider.reset();
      // Set last, so a failure in any earlier step leaves the result false.
      ok = true;
    } catch (ApiIOException ex) {
      Logger.logError(logTag, "registration failed", ex);
    } catch (IOException ioex) {
      Logger.logError(logTag, "I/O error in registration", ioex);
    } catch (JSONException ex) {
      Logger.logError(logTag, "error with registration response data", ex);
    } catch (IllegalStateException ex) {
      Logger.logError(logTag, "unsuccessfull registration", ex);
    }
    return ok;
  }
}
