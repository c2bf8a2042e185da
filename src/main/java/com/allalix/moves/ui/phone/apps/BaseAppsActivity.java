package com.allalix.moves.ui.phone.apps;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.allalix.moves.AppConfig;
import com.allalix.moves.DeepLinks;
import com.allalix.moves.R;
import com.allalix.moves.appinfo.AppInfo;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.MovesContract;
import com.allalix.moves.ui.MessageDialogFragment;
import com.allalix.moves.ui.apps.AppPermissionDialogFragment;
import com.allalix.moves.ui.apps.AppsCallbacks;
import com.allalix.moves.ui.apps.PinInputDialogFragment;
import com.allalix.moves.ui.phone.MovesFragmentActivity;
import com.allalix.moves.util.Intents;

import java.net.URISyntaxException;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for {@link AppsActivity} and {@link AppInfoActivity} that provides success
 * and failure handling for:
 * </br>- Showing message dialog and error dialog on authorization results.
 * </br>- Delivering the authorization result once we have it.
 * </br>- Passing authorization requests from external apps back to the external app.
 *
 */
public abstract class BaseAppsActivity extends MovesFragmentActivity
		implements AppsCallbacks {
	
	public static final String APP_INFO_EXTRA = AppConfig.extraKey("EXTRA_APP_INFO");
	
	static final boolean DEBUG = DeepLinks.debugMode;
	static final String TAG = Logger.tagFor(BaseAppsActivity.class);
	
	private static final String DIALOG_PIN = "tagPinDialog";
	private static final String DIALOG_APPROVE = "tagApproveDialog";
	private static final String DIALOG_INVALID_PIN = "tagInvalidPinDialog";
	private static final String DIALOG_ERROR = "tagAuthErrorDialog";
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.m_menu_connected_apps, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.m_menu_item_enter_pin) {
			DialogFragment dialog = PinInputDialogFragment.newInstance();
			dialog.show(getSupportFragmentManager(), DIALOG_PIN);
		} else if (id == android.R.id.home) {
			if (!isBackHandled()) {
				Intent upIntent = NavUtils.getParentActivityIntent(this);
				if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
					TaskStackBuilder.create(this)
							.addNextIntentWithParentStack(upIntent)
							.startActivities();
				} else {
					NavUtils.navigateUpTo(this, upIntent);
				}
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/* callbacks */

	@Override
	public void onShowAllApps() {
		throw new UnsupportedOperationException("onShowAllApps not implemented in " + getClass().getName());
	}

	@Override
	public void onShowAppDetails(AppInfo appInfo) {
		throw new UnsupportedOperationException("onShowAppDetails not implemented in " + getClass().getName());
	}

	@Override
	public void onDeauthorizeApp(Uri appUri) {
		throw new UnsupportedOperationException("onDeauthorizeApp not implemented in " + getClass().getName());
	}
	
	public void onAuthSucceeded(String pin, Bundle extras) {
		deliverAuthResult(AuthStatus.SUCCESS, pin, extras);
	}
	
	@Override
	public void onDialogConfirmed(DialogFragment dialog) {
		String tag = dialog.getTag();
		if (DIALOG_APPROVE.equals(tag)) {
			// pass back a negative result
			deliverAuthResult(AuthStatus.CANCEL, "access_denied", null);
		} else if (!DIALOG_PIN.equals(tag)) {
			Logger.logWarning(TAG, "dialog negative click not handled for tag: " + tag);
		}
	}
	
	/* methods */
	
	/**
	 * To be overridden by subclasses. Called before the result is delivered to the caller.
	 * @param status The authorization status
	 * @param pinOrError Either the redirect uri on success or an error code on failure or cancel
	 * @param extras Extras such as the calling client id
	 */
	protected void onAuthResult(AuthStatus status, String pinOrError, Bundle extras) {
		// to be overridden by subclasses
	}
	
	private void deliverAuthResult(AuthStatus status, String pinOrError, Bundle extras) {
		onAuthResult(status, pinOrError, extras);
		
		Intent originalIntent = getIntent();
		Uri launcherUri = originalIntent.getData();
		
		ComponentName caller = getCallingActivity();
		if (DEBUG) {
			Logger.logDebug(TAG, "deliverAuthResult, originalIntent: "
					+ originalIntent + ", status: " + status + ", redirectUriOrError: "
					+ pinOrError + ", entryUri: " + launcherUri + ", caller: "
					+ caller);
		}
		switch(status){
		case SUCCESS:
			if (Intents.isAuthorizeUri(launcherUri)) {
				// we entered the app by an authorization request, pass the user back to the client
				Intent result = new Intent(Intent.ACTION_VIEW, Uri.parse(pinOrError));
				String clientId = extras.getString("clientId");
				if (originalIntent.hasCategory(Intent.CATEGORY_BROWSABLE)) {
					logEvent(MovesContract.Event.appAuthorized(clientId));
					startActivity(result);
				} else if (caller != null) {
					// called with startActivityForResult
					logEvent(MovesContract.Event.appAuthorized(clientId
							+ ", caller: " + caller.flattenToString()));
					setResult(RESULT_OK, result);
				} else {
					logEvent(MovesContract.Event.appAuthorized(clientId));
					startActivity(result);
				}
				finish();
			} else {
				// it was a regular in-app request to add a new approved app
				logEvent(MovesContract.Event.appAuthorized(extras.getString("pin")));
				// refresh the in-app view to show the latest approved apps
				Intent result = Intents.appsIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(result);
			}
			break;
		case CANCEL:
		case ERROR:
			if (Intents.isAuthorizeUri(launcherUri)) {
				String failureUri = launcherUri.getQueryParameter("redirect_uri");
				Uri errorRedirectUri = null;
				if (failureUri != null) {
					try {
						errorRedirectUri = Uri.parse(new URIBuilder(failureUri).addParameter("error",
								pinOrError).build().toString());
					} catch (URISyntaxException e) {
						// leave the redirect uri null
					}
				}
				Intent result = new Intent(Intent.ACTION_VIEW, errorRedirectUri);
				if (caller != null) {
					// called with startActivityForResult
					setResult(RESULT_CANCELED, result);
				} else if (errorRedirectUri != null) {
					startActivity(result);
				}
				finish();
			} else {// other error,
				if ("invalid_code".equals(pinOrError)) {
					MessageDialogFragment.newDialog(getString(R.string.m_apps_error_dialog_title),
								errorMessageFor(pinOrError),
								getString(R.string.m_dialog_button_ok), null, true, null)
						.show(getSupportFragmentManager(), DIALOG_INVALID_PIN);
				} else {
					// show error to user
					MessageDialogFragment.newDialog(getString(R.string.m_apps_error_dialog_title),
								errorMessageFor(pinOrError),
								getString(R.string.m_dialog_button_ok), null, true, null)
						.show(getSupportFragmentManager(), DIALOG_ERROR);
				}
			}
			break;
		default:
			throw new IllegalArgumentException("not know how to handle status: " + status);
		}
	}
	
	protected void submitPin(String pin) {
		new AppInfoTask(this, this).execute(pin);
	}
	
	/**
	 * Localized version of an API error code.
	 * @param errorCode The error code returned from the server
	 * @return The localized version of the error code.
	 */
	private String errorMessageFor(String errorCode) {
		return "invalid_code".equals(errorCode)
				? getString(R.string.m_apps_error_invalid_code)
				: getString(R.string.m_apps_error_auth_other);
	}
	
	/**
	 * Start authorizing from external Intent.
	 * @param clientId The requesting client id
	 * @param redirectUri The redirect uri of the request
	 * @param scope The requested scope
	 * @param state The state passed with the request
	 */
	protected void startAuthorization(String clientId, String redirectUri, String scope, String state) {
		if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(redirectUri)
				|| (AppInfo.parseScope(scope) == 0)) { // null check + param
														// validation
			deliverAuthResult(AuthStatus.ERROR, "invalid_request",
					Bundle.EMPTY);
		} else { // fetch client info for approval dialog
			new FetchAppInfoTask(this, clientId, redirectUri, scope, state)
					.execute();
		}
	}
	
	@Override
	public void onDialogDismissed(DialogFragment dialog) {
		final Bundle arguments = dialog.getArguments();
		String tag = dialog.getTag();
		if (DIALOG_PIN.equals(tag)) {
			// submit pin
			PinInputDialogFragment pinMe = (PinInputDialogFragment)dialog;
			String pin = pinMe.getPin().trim();
			submitPin(pin);
		} else if (DIALOG_INVALID_PIN.equals(tag)) {
			// show pin  dialog again after ok to invalid pin
			DialogFragment pinDialog = PinInputDialogFragment.newInstance();
			pinDialog.show(getSupportFragmentManager(), DIALOG_PIN);
		} else if (DIALOG_APPROVE.equals(tag)) {
			// authorize app with approval from user
			String pin = arguments.getString("pin");
			String redirectUri = arguments.getString("redirectUri");
			if (!TextUtils.isEmpty(pin)) {
				new ApproveWithPinTask(this, this, pin, redirectUri, arguments)
						.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			} else {
				String clientId = arguments.getString("clientId");
				String scope = arguments.getString("scope");
				String state = arguments.getString("state");
				new AuthorizeAppTask(this, clientId, redirectUri, scope, state, arguments).execute();
			}
		}
	}
	
	void showApproveDialog(String pin, JSONObject appSettings) {
		try {
			Bundle arguments = new Bundle();
			arguments.putString("pin", pin);
			JSONObject client = appSettings.getJSONObject("client");
			String redirectUri = client.getString("redirect_uri");
			arguments.putString("redirectUri", redirectUri);
			DialogFragment dialog = AppPermissionDialogFragment.newInstance(
					client.getString("name"),
					client.getString("company"),
					appSettings.getString("scope"), arguments);
			dialog.show(getSupportFragmentManager(), DIALOG_APPROVE);
		} catch (JSONException e) {
			throw new IllegalStateException("failed to read properties from appInfo: " + appSettings, e);
		}
	}
	
	void deliverError(String error) {
		deliverAuthResult(AuthStatus.ERROR, error, Bundle.EMPTY);
	}

}
