/*
 * Stand-in for Fabric's io.fabric.sdk.android.Fabric (Fabric.with). Fabric is not served here;
 * this stand-in does no network. It keeps the first initialisation and the kits given to it,
 * and starts each kit, as Fabric does.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

	private static Fabric singleton;

	private final Context context;
	private final List<Kit> kits;

	private Fabric(Context context, Kit[] kits) {
		this.context = context;
		this.kits = Collections.unmodifiableList(new ArrayList<Kit>(Arrays.asList(kits)));
	}

	/** Initialises Fabric with the kits; later calls return the first instance unchanged. */
	public static synchronized Fabric with(Context context, Kit... kits) {
		if (singleton == null) {
			singleton = new Fabric(context.getApplicationContext(), kits);
			for (Kit kit : singleton.kits) {
				kit.onStart(singleton.context);
			}
		}
		return singleton;
	}
}
