/*
 * Runs the fragment's delayed work by message id: a collection recycle request, the spinner
 * timeout and the deferred segments loader restart. The ids are DaySummaryFragment's constants,
 * and the fragment removes all three pending kinds in onPause.
 */
package com.allalix.moves.ui;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.allalix.moves.CollectorScheduler;
import com.allalix.moves.log.Logger;

class MessageHandler extends Handler {

    final DaySummaryFragment fragment;

    MessageHandler(final DaySummaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(final Message msg) {
        switch (msg.what) {
            // Skipped when the fragment has no activity; otherwise a recycle is requested with
            // 20000 passed to CollectorScheduler.
            case DaySummaryFragment.DELAYED_UPLOAD_MSG:
                // ask for a collection recycle
                if (DaySummaryFragment.debug) {
                    Logger.logDebug(DaySummaryFragment.TAG, "asking collection recycle for first today");
                }
                final FragmentActivity packageContext = fragment.getActivity();
                if (packageContext != null) {
                    CollectorScheduler.recycleCollection(packageContext, 20000);
                }
                break;
            case DaySummaryFragment.HIDE_SPINNERS_MSG:
                fragment.hideSpinners();
                break;
            case DaySummaryFragment.LOADER_RESTART_MSG:
                fragment.getLoaderManager().restartLoader(DaySummaryFragment.SEGMENTS_LOADER_ID, null, fragment);
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }

}
