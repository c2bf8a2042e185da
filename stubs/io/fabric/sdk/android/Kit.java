/*
 * Stand-in for Fabric's io.fabric.sdk.android.Kit, the base of every Fabric kit (Crashlytics).
 * Fabric is not served here; this stand-in does no network.
 */
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

	/** Called by Fabric.with once the kit is registered. */
	protected abstract void onStart(Context context);
}
