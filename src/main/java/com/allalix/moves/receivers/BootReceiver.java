/*
 * On each boot broadcast, clears the stored hardware step tracking and starts the collector
 * through CollectorScheduler. It also starts SimpleStepCounterService, but only when ProfileStore
 * reports a pending migration. The preferences reset is committed before startCollector is called,
 * so the collector starts after the cleared state is saved.
 */
package com.allalix.moves.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allalix.moves.CollectorScheduler;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.collector.service.CollectorPreferences;
import com.allalix.moves.collector.service.SimpleStepCounterService;

/**
 * Starts the motion collector on device boots.
 *
 */
public class BootReceiver extends BroadcastReceiver {

	

	@Override
	public void onReceive(Context ctx, Intent intent) {
		CollectorPreferences.getInstance(ctx).resetHardwareStepTracking().commitEdits();
		CollectorScheduler.create(ctx).startCollector(true);

		if (ProfileStore.getInstance(ctx).isMigrationPending()) {
			ctx.startService(new Intent(ctx, SimpleStepCounterService.class));
		}
	}
	
}
