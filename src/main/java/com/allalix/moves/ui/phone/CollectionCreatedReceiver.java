/*
 * Starts a sync through CollectorScheduler each time the collection-created broadcast is received,
 * first logging when debug is on. Any other action is ignored.
 */
package com.allalix.moves.ui.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.log.Logger;

class CollectionCreatedReceiver extends BroadcastReceiver {

    final SummaryActivity activity;

    CollectionCreatedReceiver(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // Calling equals on the constant handles a null action without throwing.
        if (CollectionManager.ACTION_COLLECTION_CREATED.equals(action)) {

            if (SummaryActivity.debug) {
                Logger.logDebug(SummaryActivity.logTag, "new collection created while on foreground, request upload");
            }

            com.allalix.moves.CollectorScheduler.startSync(context);
        }
    }
}
