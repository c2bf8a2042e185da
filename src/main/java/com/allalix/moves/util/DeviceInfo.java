/*
 * Static helpers for device and app state: typed lookups of system services, a network
 * availability check, the cache directory, and this app's version details. The version values are
 * read from the package manager on the first call to any version getter and kept in static fields
 * for later calls.
 */
package com.allalix.moves.util;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.allalix.moves.AppConfig;
import com.allalix.moves.log.Logger;

import java.io.File;

public class DeviceInfo {

	private static final String TAG = Logger.tagFor(DeviceInfo.class);

	private static int versionCode;
	private static String versionName;
	private static String deviceName;
	private static String versionString;

    private DeviceInfo() {
    }

	public static ConnectivityManager getConnectivityManager(final Context context) {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static AlarmManager getAlarmManager(final Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	public static LocationManager getLocationManager(Context context) {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static WifiManager getWifiManager(final Context context) {
		return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	public static SensorManager getSensorManager(Context context){
		return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Each version getter loads package info first, so any of them can be the first call.
	 */
	public static int getVersionCode(final Context context) {
		loadPackageInfo(context);
		return versionCode;
	}
	
	public static String getVersionName(final Context context) {
		loadPackageInfo(context);
		return versionName;
	}

	public static String getDeviceName(final Context context){
		loadPackageInfo(context);
		return deviceName;
	}

	public static String getVersionString(Context context) {
		loadPackageInfo(context);
		return versionString;
	}

	public static boolean isNetworkAvailable(final Context context) {
		
		// A null active network, meaning no default network, counts as unavailable.
		final NetworkInfo activeNetwork = getActiveNetworkInfo(context);
		if ( activeNetwork != null ) {
			if ( activeNetwork.isConnectedOrConnecting()) {
                return true;
            }
		}
		return false;
		
	}
	
	public static NetworkInfo getActiveNetworkInfo(final Context context) {
		
		final ConnectivityManager cm = getConnectivityManager(context);
		
		return cm.getActiveNetworkInfo();
	}

	/**
	 * Doing the check and the load under the class lock means concurrent first callers trigger one
	 * lookup and each sees the fields fully set.
	 */
	@SuppressWarnings("deprecation")
	private synchronized static void loadPackageInfo(final Context context) {

		// versionName doubles as the loaded marker, so a package whose versionName is null is
		// looked up again on every call.
		if ( versionName == null ) {
			final PackageManager pm = context.getPackageManager();

			try {
				// The configured base package is looked up, not the context's own package name.
				final PackageInfo packageInfo = pm.getPackageInfo(AppConfig.DEFAULT.getBasePackage(), 0 );
				versionCode = packageInfo.versionCode;
				versionName = packageInfo.versionName;
				deviceName= Build.MANUFACTURER+", "+Build.MODEL;
				// For versionName "2.1" and versionCode 21 this gives "2.1 (21)"; deviceName joins
				// manufacturer and model with ", ".
				versionString=versionName+" ("+versionCode+")";
		    } catch (PackageManager.NameNotFoundException e) {
		        throw new IllegalStateException("could not lookup package info for *this* app");
		    }
		}
	}

	public static File getCacheDir(Context context){

		File cacheDir;
		try {
			// Failures are logged and become null, so callers must handle a null directory.
			cacheDir = context.getCacheDir();
		} catch (Exception e){
			Logger.logError(TAG, "exception getting cache dir, emulator?", e);
			cacheDir = null;
		}

		return cacheDir;
	}
}
