/*
 * Turns tracking back on away from the UI thread and then refreshes the alert bar. doInBackground
 * commits the enabled flag to the profile store, starts the collector and drops alert 1001;
 * onPostExecute then calls updateAlert on the UI thread, so the bar is re-evaluated only after all
 * three steps are done.
 */
package com.allalix.moves.ui;

import android.content.Context;
import android.os.AsyncTask;

import com.allalix.moves.CollectorScheduler;
import com.allalix.moves.ProfileStore;

class AlertBarRefreshTask extends AsyncTask<Object, Object, Object> {
    final AlertBarFragment fragment;
    final Context context;

    AlertBarRefreshTask(AlertBarFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // The enabled flag is committed before the collector is started.
        ProfileStore.getInstance(context)
            .setTrackingEnabled(true)
            .commitChanges();

        CollectorScheduler
            .create(context)
            .startCollector(true);

        // Tracking is on again, so alert 1001 is taken out before updateAlert runs in
        // onPostExecute.
        fragment.alertManager.removeAlert(1001, false);
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        fragment.updateAlert();
    }
}
