/*
 * Turns battery broadcasts into battery events. Low and okay broadcasts each record one event.
 * Battery-changed broadcasts record a level event and a status event, but only when the raw level
 * or status differs from the pair stored in CollectorPreferences; the new pair is then stored.
 */
package com.allalix.moves.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.allalix.moves.CollectorScheduler;
import com.allalix.moves.DeepLinks;
import com.allalix.moves.collector.service.CollectorPreferences;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.MovesContract.Event;

public class PowerStateChangedReceiver extends BroadcastReceiver {

	
	private static final boolean debugEnabled = DeepLinks.debugMode;
	private static final String tag = Logger.tagFor(PowerStateChangedReceiver.class);
	

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (Intent.ACTION_BATTERY_LOW.equals(action)) {
			CollectorScheduler.recordEvents(context, Event.battery("low", null));
		}
		else if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
			CollectorScheduler.recordEvents(context, Event.battery("ok", null));
		}
		else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {

			// Missing extras fall back to scale 100, level 0 and status 0. Status 0 matches none
			// of the cases below and is labelled unknown.
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

			// Level is copied into a float before dividing, so the result is a fraction and not
			// integer division: level 57 of scale 100 gives 0.57, not 0.
			float level_pct = level;
			level_pct /= scale;

			// record event only if level or charging state changed from previous value
			CollectorPreferences prefs = CollectorPreferences.getInstance(context);
			
			if (debugEnabled) {
				Logger.logDebug(tag, "level " + level + " scale " + scale + " status " + status);
			}

			// The check uses the raw level, not the fraction, so a change of scale alone, with the
			// same level and status, is not logged.
			if (level == prefs.getLastCount() && status == prefs.getLastCountSecondary()) {
				if (debugEnabled) Logger.logDebug(tag, "battery level and state not changed, not logging");
			}
			else {
				if (debugEnabled) Logger.logDebug(tag, "battery level or state changed");				

				String status_label = null;
				
				switch (status) {
				
					case BatteryManager.BATTERY_STATUS_CHARGING:
						status_label = "charging";
						break;

					case BatteryManager.BATTERY_STATUS_DISCHARGING:
						status_label = "discharging";
						break;

					case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
						status_label = "notCharging";
						break;

					case BatteryManager.BATTERY_STATUS_FULL:
						status_label = "full";
						break;

					default:
						status_label = "unknown";
				}
				
				// Both events are passed in one call, so the level and status of one reading are
				// recorded together.
				CollectorScheduler.recordEvents(
					context,
					Event.battery("level", String.valueOf(level_pct)),
					Event.battery("status", status_label)
				);
				
				// Stored only after recording, so the next broadcast compares against the values
				// last logged.
				prefs.setLastCounts(level, status);
			}
		}
	}
	
}
