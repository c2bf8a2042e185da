// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services client library,
// play-services-base): the availability check, its error dialog and the open-source licence text.
// The stand-ins in com.google.android.gms.* serve location through the platform LocationManager, so Play services
// count as available wherever the platform location service exists.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class GooglePlayServicesUtil {

	/** Package of the Play services host app; its licence notice is shown when it is installed. */
	public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	private GooglePlayServicesUtil() {
	}

	/**
	 * SUCCESS when the platform location service the stand-ins hand on to is present, SERVICE_MISSING otherwise.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return context.getSystemService(Context.LOCATION_SERVICE) != null
				? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
	}

	/**
	 * A dialog explaining the error, whose button opens the app details screen of the Play services package so the
	 * user can install, update or enable it. Null for SUCCESS, as the real method returns.
	 */
	public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode) {
		if (errorCode == ConnectionResult.SUCCESS) {
			return null;
		}
		String message;
		switch (errorCode) {
		case ConnectionResult.SERVICE_MISSING:
			message = "This app needs Google Play services, which are missing on this device.";
			break;
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			message = "This app needs a newer version of Google Play services.";
			break;
		case ConnectionResult.SERVICE_DISABLED:
			message = "This app needs Google Play services, which are disabled.";
			break;
		default:
			message = "Google Play services are not available (error " + errorCode + ").";
			break;
		}
		final Intent fix = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", GOOGLE_PLAY_SERVICES_PACKAGE, null));
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivityForResult(fix, requestCode);
					}
				})
				.create();
	}

	/**
	 * The licence notice that the installed Play services package carries (its raw resource "oss_notice"),
	 * or an empty text when no such package is installed: the stand-ins bundle no third-party code of their own.
	 */
	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		try {
			Resources res = context.getPackageManager().getResourcesForApplication(GOOGLE_PLAY_SERVICES_PACKAGE);
			int id = res.getIdentifier("oss_notice", "raw", GOOGLE_PLAY_SERVICES_PACKAGE);
			if (id == 0) {
				return "";
			}
			try (InputStream in = res.openRawResource(id)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				return out.toString("UTF-8");
			}
		} catch (PackageManager.NameNotFoundException | Resources.NotFoundException | IOException e) {
			return "";
		}
	}
}
