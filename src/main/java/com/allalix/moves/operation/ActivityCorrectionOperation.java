/*
 * Sends an activity correction to the account API's feedback endpoint. When the operation JSON
 * also carries a local summary URI under summaryUriKey, it then marks that daily summary dirty
 * through the content resolver. ActivityCorrectionOperationBuilder prepares the JSON, and the
 * feedback response is returned to the caller.
 */
package com.allalix.moves.operation;

import android.content.Context;
import android.net.Uri;

import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.DailySummaryTable;
import com.allalix.moves.util.BaseOperation;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCorrectionOperation extends BaseOperation {
    private static final String tag = Logger.tagFor(ActivityCorrectionOperation.class);
    
    private static final String packageName = ActivityCorrectionOperation.class.getPackage().getName();
    /**
     * Key for the local summary URI, e.g. "com.allalix.moves.operation.SUMMARY_URI".
     */
    static final String summaryUriKey = packageName + ".SUMMARY_URI";

    public ActivityCorrectionOperation(JSONObject json) {
        super(json);
    }

    @Override
    public JSONObject execute(Context context) throws IOException {
        JSONObject correction = ApiClientProvider.getAccountApi(context).postFeedback(getJson());
        // The key is absent when the builder got no URI, so the dirty mark is skipped. A
        // JSONException here is only logged, because the feedback has already been posted by this
        // point.
        if (json.has(summaryUriKey)) {
            try {
                Uri summaryUri = Uri.parse(json.getString(summaryUriKey));
                DailySummaryTable.markDirty(context.getContentResolver(), summaryUri);
            } catch (JSONException e) {
                Logger.logError(tag, "parsing summary uri failed", e);
            }
        }
        return correction;
    }

}
