/*
 * On any broadcast, has SummaryActivity update its network state, without reading the intent's
 * action or extras.
 */
package com.allalix.moves.ui.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SummaryUpdateReceiver extends BroadcastReceiver {

    final SummaryActivity activity;

    SummaryUpdateReceiver(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.updateNetworkState();
    }
}
