/*
 * Each time an idle-mode broadcast arrives, records a doze system-state event whose value is true
 * or false, read from PowerManager.isDeviceIdleMode.
 */
package com.allalix.moves.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.allalix.moves.CollectorScheduler;
import com.allalix.moves.provider.MovesContract.Event;

public class IdleModeChangeReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        // isDeviceIdleMode exists from API 23 (M); on older releases the broadcast is ignored and
        // no event is recorded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

            CollectorScheduler.recordEvents(
                    context,
                    Event.systemState("doze", Boolean.toString(powerManager.isDeviceIdleMode())));
        }
    }
	
}
