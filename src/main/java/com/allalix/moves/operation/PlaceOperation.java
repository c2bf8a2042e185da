/*
 * Executes a queued place change. It reads the placeOperation marker that PlaceOperationBuilder
 * stored and sends the JSON through the matching account API call. It then calls markDirty on the
 * whole summary table URI rather than a single day's, and schedules a summary sync when a summary
 * URI was stored. A JSON problem becomes an IllegalStateException, and an unknown marker becomes
 * an IllegalArgumentException.
 */
package com.allalix.moves.operation;

import android.content.Context;
import android.net.Uri;

import com.allalix.moves.CollectorScheduler;
import com.allalix.moves.DeepLinks;
import com.allalix.moves.api.AccountApi;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.DailySummaryTable;
import com.allalix.moves.util.BaseOperation;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceOperation extends BaseOperation {
    private static final String tag = Logger.tagFor(BaseOperation.class);
    private static final boolean debug = DeepLinks.debugMode;

    public PlaceOperation(JSONObject json) {
        super(json);
    }

    @Override
    public JSONObject execute(Context context) throws IOException {
        JSONObject json = getJson();
        if (debug) {
            Logger.logDebug(tag, "executing create/update place: " + json);
        }
        JSONObject result = null;
        try {
            AccountApi api = ApiClientProvider.getAccountApi(context);
            // The marker is read from the json field, while the request body is the getJson
            // result. Each of the three accepted values maps to a different account API method.
            // Anything else, including an empty string, aborts before any summary is touched.
            String op = this.json.getString("placeOperation");
            if ("create".equals(op)) {
                result = api.putSettings(json);
            } else if ("update".equals(op)) {
                result = api.postEvents(json);
            } else if ("delete".equals(op)) {
                result = api.postDevice(json);
            } else {
                throw new IllegalArgumentException("could not parse operation: " + op);
            }

            // also mark summary as dirty
            DailySummaryTable.markDirty(context.getContentResolver(), DailySummaryTable.contentUri);

            // also sync the summary after places was saved
            if (this.json.has("summaryUri")) {
                CollectorScheduler.startSummarySync(context, Uri.parse(this.json.getString("summaryUri")));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("failed to parse place operation", e);
        }

        return result;
    }

}
