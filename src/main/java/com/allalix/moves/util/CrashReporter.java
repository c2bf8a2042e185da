/*
 * Sets up crash reporting through Fabric and Crashlytics, tagging reports with a "debug" value of
 * false and the profile's user id; setUser and logException act on the kit that init registers.
 */
package com.allalix.moves.util;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.allalix.moves.ProfileStore;

import io.fabric.sdk.android.Fabric;

public class CrashReporter {

	public static void init(final Context context){

		Fabric.with(context, new Crashlytics());

		Crashlytics.setString("debug", String.valueOf(false));
		Crashlytics.setUserIdentifier(ProfileStore.getInstance(context).getUserId());
	}

	public static void setUser(ProfileStore profile){

		Crashlytics.setUserIdentifier(profile.getUserId());
	}

	public static void logException(final Exception exception){
		Crashlytics.logException(exception);
	}

}
