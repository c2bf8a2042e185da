/*
 * Stand-in for Fabric's com.crashlytics.android.Crashlytics kit (crash reporting). Crashlytics is
 * not served here; this stand-in does no network. It keeps the custom keys and the user id it is
 * given and writes each logged exception, with them, to logcat. Like Crashlytics, the static
 * calls are dropped with a warning until the kit has been started through Fabric.with.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

import java.util.LinkedHashMap;
import java.util.Map;

public class Crashlytics extends Kit {

	private static final String TAG = "Crashlytics";

	private static Crashlytics instance;

	private final Map<String, String> keys = new LinkedHashMap<String, String>();
	private String userIdentifier;

	@Override
	protected void onStart(Context context) {
		synchronized (Crashlytics.class) {
			instance = this;
		}
	}

	private static synchronized Crashlytics started(String call) {
		if (instance == null) {
			Log.w(TAG, "Crashlytics must be started through Fabric.with before calling " + call);
		}
		return instance;
	}

	public static void setString(String key, String value) {
		Crashlytics crashlytics = started("setString");
		if (crashlytics != null) {
			synchronized (crashlytics) {
				crashlytics.keys.put(key, value);
			}
		}
	}

	public static void setUserIdentifier(String identifier) {
		Crashlytics crashlytics = started("setUserIdentifier");
		if (crashlytics != null) {
			synchronized (crashlytics) {
				crashlytics.userIdentifier = identifier;
			}
		}
	}

	public static void logException(Throwable throwable) {
		Crashlytics crashlytics = started("logException");
		if (crashlytics != null) {
			synchronized (crashlytics) {
				Log.e(TAG, "non-fatal exception, user: " + crashlytics.userIdentifier + ", keys: "
						+ crashlytics.keys, throwable);
			}
		}
	}
}
