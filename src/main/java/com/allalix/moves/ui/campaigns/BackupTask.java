/*
 * Copies the app database on a background thread and reports the outcome in a long toast on the UI
 * thread. The owner supplies the context for both steps.
 */
package com.allalix.moves.ui.campaigns;

import android.os.AsyncTask;
import android.widget.Toast;

import com.allalix.moves.util.DatabaseFiles;

class BackupTask extends AsyncTask<Void, Void, Boolean> {
    final BasePreferences owner;

    BackupTask(BasePreferences owner) {
        this.owner = owner;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return this.performBackup(voids);
    }

    @Override
    protected void onPostExecute(Boolean status) {
        this.showResult(status);
    }

    protected void showResult(Boolean status) {
        String message = status ?
                "Backup completed. See data directory for moves.db" : "Backup failed";
        Toast.makeText(this.owner.context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Any exception from the copy becomes FALSE, so showResult always receives a non-null value
     * and its unboxing cannot fail.
     */
    protected Boolean performBackup(Void... voids) {
        Boolean status;
        try {
            DatabaseFiles.backupDatabase(this.owner.context);
            status = Boolean.TRUE;
        }
        catch(Exception opx) {
            status = Boolean.FALSE;
        }
        return status;
    }
}
