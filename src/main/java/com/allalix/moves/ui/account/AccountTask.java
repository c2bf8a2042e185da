/*
 * Base for account network calls. Subclasses implement request, which runs off the main thread.
 * While it runs, the views and buttons given to the setters are hidden, shown or disabled, and
 * when it ends they are restored. I/O and JSON failures are reported as collector events, and an
 * outdated-version error clears the stored account; in all three cases the result is null, which
 * subclasses treat as no response.
 */
package com.allalix.moves.ui.account;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.allalix.moves.error.OutdatedVersionException;
import com.allalix.moves.provider.MovesContract;
import com.allalix.moves.util.Intents;

import java.io.IOException;

import org.json.JSONException;

public abstract class AccountTask<R> extends AsyncTask<Void, Void, R> {
    /**
     * The application context, so the task does not keep the activity alive while the request
     * runs.
     */
    protected Context appContext;
    private ActionButton[] buttons;
    private View[] disabledViews;
    private View[] hideViews;
    final AccountBaseFragment owner;
    private View[] showViews;

    public AccountTask(AccountBaseFragment owner, Context context) {
        this.owner = owner;
        appContext = context.getApplicationContext();
    }

    /**
     * Call these setters before execute, since onPreExecute reads the arrays; an array that was
     * never set is skipped.
     */
    public void setHideViews(View... views) {
        hideViews = views;
    }

    protected void setShowViews(View... views) {
        showViews = views;
    }

    protected void setButtons(ActionButton... buttons) {
        this.buttons = buttons;
    }

    protected void setDisabledViews(View... views) {
        disabledViews = views;
    }

    /**
     * Runs on the main thread before doInBackground, so views can be changed safely from here.
     */
    @Override protected void onPreExecute() {
        if (hideViews != null) {
            for (View view : hideViews) {
                view.setVisibility(View.GONE);
            }
        }
        if (showViews != null) {
            for (View view : showViews) {
                view.setVisibility(View.VISIBLE);
            }
        }
        if (buttons != null) {
            for (ActionButton button : buttons) {
                button.setEnabled(false);
            }
        }
        if (disabledViews != null) {
            for (View view : disabledViews) {
                view.setEnabled(false);
            }
        }
    }

    @Override protected void onPostExecute(R response) {
        // Reverses onPreExecute: hidden views become VISIBLE and shown views GONE, whatever state
        // they were in before the task.
        if (hideViews != null) {
            for (View view : hideViews) {
                view.setVisibility(View.VISIBLE);
            }
        }
        if (showViews != null) {
            for (View view : showViews) {
                view.setVisibility(View.GONE);
            }
        }
        if (buttons != null) {
            for (ActionButton button : buttons) {
                button.setEnabled(true);
            }
        }
        if (disabledViews != null) {
            for (View view : disabledViews) {
                view.setEnabled(true);
            }
        }
    }

    /**
     * Runs on a background thread, so request must not touch views.
     */
    @Override protected R doInBackground(Void... params) {
        R resp = null;
        try {
            resp = request(appContext);
        } catch (JSONException e) {
            MovesContract.Event event = MovesContract.Event.create("other", "parse error while executing: " + getTaskName(), e);
            reportEvent(event);
        } catch (OutdatedVersionException e) {
            // Clears the account without reporting an event; the null result still reaches
            // onPostExecute.
            owner.credentialStore.clearAccount();
        } catch (IOException e) {
            MovesContract.Event event = MovesContract.Event.create("other", "i/o error while executing: " + getTaskName(), e);
            reportEvent(event);
        }
        return resp;
    }

    protected abstract R request(Context context) throws IOException, JSONException;

    protected void reportEvent(final MovesContract.Event event) {
        // The fragment may already be detached when the failure happens; in that case the event is
        // dropped.
        final FragmentActivity activity = owner.getActivity();
        if (activity != null) {
            Intents.startCollectorService(activity, event);
        }
    }

    protected String getTaskName() {
        return getClass().getSimpleName();
    }

}
