/*
 * Recomputes the account screen's subtitle on each broadcast; the fragment registers it for the
 * once-a-minute time tick only while resumed.
 */
package com.allalix.moves.ui.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class TimeTickSubtitleReceiver extends BroadcastReceiver {
    final AccountActionsFragment fragment;

    TimeTickSubtitleReceiver(AccountActionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override public void onReceive(Context context, Intent intent) {
        fragment.updateSubtitle();
    }
}
