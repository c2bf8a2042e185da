/*
 * Runs the wipe on a background thread and reports back on the UI thread: doInBackground turns any
 * exception into its return value rather than throwing, and onPostExecute branches on that value
 * to notify SessionManager and the caller.
 */
package com.allalix.moves;

import android.content.Context;
import android.os.AsyncTask;

import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.collector.service.CollectorPreferences;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.MovesContract;

/**
 * Local sign-out for SessionManager: collectors stopped, collected data, provider data, collector
 * state and settings wiped, API client dropped. The result is the failure, or null on success.
 */
class SessionClearTask extends AsyncTask<Void, Void, Throwable> {

    private static final String TAG = Logger.tagFor(SessionClearTask.class);

    final SessionManager session;
    private final Context context;
    private final ResultCallback2 callback;

    SessionClearTask(SessionManager session, Context context, ResultCallback2 callback) {
        this.session = session;
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected Throwable doInBackground(Void... params) {
        try {
            // Collectors are stopped before any data is deleted; the steps run in this order, and
            // the first exception skips every later step.
            CollectorScheduler.create(context).stopAllServices();
            // reset() only posts its delete to the collection thread and returns without waiting
            // for it.
            CollectionManager.getInstance(context).reset();
            MovesContract.deleteAllData(context.getContentResolver());
            CollectorPreferences.getInstance(context).clearAll().commitEdits();
            ProfileStore.getInstance(context).reset(context);
            ApiClientProvider.reset();
            return null;
        } catch (Exception e) {
            Logger.logError(TAG, "clearing local account data failed", e);
            return e;
        }
    }

    @Override
    protected void onPostExecute(Throwable error) {
        // SessionManager broadcasts the sign-out only on success, and it does so before the
        // callback hears of it.
        if (error == null) {
            session.onSessionCleared();
            callback.onSuccess();
        } else {
            callback.onFailure(error);
        }
    }
}
