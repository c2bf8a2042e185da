/*
 * Stand-in for the app's obfuscated copy of the Facebook Android SDK's com.facebook.FacebookSdk
 * (sdkInitialize). The SDK is not served here; this stand-in does no network. It keeps what the
 * SDK keeps on initialisation: the application context and the app id from the manifest
 * meta-data com.facebook.sdk.ApplicationId (null when the manifest has none).
 */
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public final class w {

	private static final String TAG = "FacebookSdk";
	private static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";

	private static volatile Context applicationContext;
	private static volatile String applicationId;

	private w() {
	}

	/** sdkInitialize(context); later calls keep the first initialisation, as the SDK does. */
	public static synchronized void a(Context context) {
		if (applicationContext != null) {
			return;
		}
		applicationContext = context.getApplicationContext();
		applicationId = readApplicationId(applicationContext);
		Log.d(TAG, "sdk initialized (stand-in, no network), application id: " + applicationId);
	}

	private static String readApplicationId(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				Object value = info.metaData.get(APPLICATION_ID_PROPERTY);
				return value != null ? value.toString() : null;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "package not found while reading the application id", e);
		}
		return null;
	}
}
