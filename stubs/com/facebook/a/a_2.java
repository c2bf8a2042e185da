/*
 * Stand-in for the app's obfuscated copy of the Facebook Android SDK's
 * com.facebook.appevents.AppEventsLogger (activateApp / deactivateApp). The SDK is not served
 * here; this stand-in does no network. Like the SDK it initialises the SDK (com.facebook.w) on
 * activation and keeps the current app session: when it started and whether the app is active.
 */
package com.facebook.a;

import android.content.Context;
import android.util.Log;

import com.facebook.w;

public final class a_2 {

	private static final String TAG = "AppEventsLogger";

	private static long sessionStartMillis;
	private static boolean active;

	private a_2() {
	}

	/** activateApp(context): the app came to the foreground. */
	public static synchronized void a(Context context) {
		w.a(context);
		if (!active) {
			active = true;
			sessionStartMillis = System.currentTimeMillis();
			Log.d(TAG, "app activated (stand-in, no events sent)");
		}
	}

	/** deactivateApp(context): the app went to the background. */
	public static synchronized void b(Context context) {
		if (active) {
			active = false;
			Log.d(TAG, "app deactivated after " + (System.currentTimeMillis() - sessionStartMillis)
					+ " ms (stand-in, no events sent)");
		}
	}
}
