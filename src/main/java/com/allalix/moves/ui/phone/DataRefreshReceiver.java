/*
 * On any broadcast, recomputes the pager adapter's start date and day count. It then notifies the
 * pager so the page count matches the new range.
 */
package com.allalix.moves.ui.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DataRefreshReceiver extends BroadcastReceiver {

    final SummaryActivity activity;

    DataRefreshReceiver(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        activity.pagerAdapter.updateDates();
        activity.pagerAdapter.notifyDataSetChanged();
    }
}
