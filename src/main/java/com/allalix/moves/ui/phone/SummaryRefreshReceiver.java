/*
 * On any broadcast, asks SummaryActivity to check whether the day has changed; the intent's action
 * and extras are not read.
 */
package com.allalix.moves.ui.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SummaryRefreshReceiver extends BroadcastReceiver {

    final SummaryActivity activity;

    SummaryRefreshReceiver(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.checkDayChange();
    }
}
