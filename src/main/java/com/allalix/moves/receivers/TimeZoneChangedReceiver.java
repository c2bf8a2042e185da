package com.allalix.moves.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.TimestampedZone;

/**
 * Records the new default time zone in the open collection when the device's zone changes.
 */
public class TimeZoneChangedReceiver extends BroadcastReceiver {

	private static final boolean debugEnabled = DeepLinks.debugMode;
	private static final String tag = Logger.tagFor(TimeZoneChangedReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
			// The broadcast names the new zone; without it the device default, which the system
			// has already updated, is read.
			String zoneId = intent.getStringExtra("time-zone");
			TimestampedZone zone = zoneId != null ? new TimestampedZone(zoneId) : TimestampedZone.createDefault();
			if (debugEnabled) {
				Logger.logDebug(tag, "time zone changed: " + zone);
			}
			CollectionManager.getInstance(context).addTimezone(zone);
		}
	}
}
