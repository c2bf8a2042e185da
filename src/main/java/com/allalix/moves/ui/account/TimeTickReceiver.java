/*
 * Refreshes the empty-account subtitle on every broadcast it receives; EmptyAccountFragment
 * registers it for time ticks only while resumed.
 */
package com.allalix.moves.ui.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class TimeTickReceiver extends BroadcastReceiver {

    final EmptyAccountFragment fragment;

    TimeTickReceiver(EmptyAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        fragment.updateSubtitle();
    }
}
