/*
 * Shows one connected app and lets the user deauthorize it. onDeauthorizeApp stores the app uri
 * and shows a confirmation dialog. The dialog's title names the app, read from the JSON in the
 * launching intent's APP_INFO_EXTRA. When that dialog is dismissed, a DeauthorizeAppTask runs with
 * the stored uri. Its confirm callback is dropped, and callbacks from every other dialog go to the
 * base class.
 */
package com.allalix.moves.ui.phone.apps;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.R;
import com.allalix.moves.appinfo.AppInfo;
import com.allalix.moves.log.Logger;
import com.allalix.moves.ui.MessageDialogFragment;

import org.json.JSONException;

public class AppInfoActivity extends BaseAppsActivity {

	private static final String TAG = Logger.tagFor(AppInfoActivity.class);
	private static final boolean DEBUG = DeepLinks.debugMode;
	
	private static final String DIALOG_DEAUTHORIZE = "deauthorizeDialog";
	
	/**
	 * Holds the uri between showing the dialog and its dismissal, because the dialog callback does
	 * not carry it.
	 */
	private Uri appUri;
	
	/* overrides */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHandlesBack(true);
		setContentView(R.layout.m_activity_connected_app_info);
		appUri = null;
	}
	
	@Override
	public void onDeauthorizeApp(Uri appUri) {
		this.appUri = appUri;
		String appInfoJsonString = getIntent().getStringExtra(APP_INFO_EXTRA);
		try {
			// A missing or malformed extra cannot be parsed here and is rethrown as an
			// IllegalStateException, which ends the activity.
			AppInfo appInfo = AppInfo.fromJsonString(appInfoJsonString);
			String title = getString(R.string.m_app_deauthorize_confirm_title, appInfo.getName());
			MessageDialogFragment
					.newDialog(title, null, getString(R.string.m_app_deauthorize_confirm_positive_button),
							getString(R.string.m_dialog_button_cancel), true, null)
					.show(getSupportFragmentManager(), DIALOG_DEAUTHORIZE);
		} catch (JSONException e) {
			throw new IllegalStateException("parsing AppInfo from json failed", e);
		}
	}
	
	@Override
	public void onDialogDismissed(DialogFragment dialog) {
		// The dialog is matched by the tag it was shown with, so only the deauthorize dialog
		// starts the task.
		if (DIALOG_DEAUTHORIZE.equals(dialog.getTag())) {
			new DeauthorizeAppTask(this, this).execute(appUri);
		} else {
			super.onDialogDismissed(dialog);
		}
	}
	
	@Override
	public void onDialogConfirmed(DialogFragment dialog) {
		// For the deauthorize dialog this does nothing, so neither the base handler nor the task
		// runs.
		if (!DIALOG_DEAUTHORIZE.equals(dialog.getTag())) {
			super.onDialogConfirmed(dialog);
		}
	}
	
}
