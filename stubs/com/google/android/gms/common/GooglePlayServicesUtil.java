// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services client library,
// play-services-base). The stand-ins in com.google.android.gms.* need no Play services host app, so the
// availability check answers success, and there is no error dialog and no licence notice to show.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return null;
	}

	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		return "";
	}
}
