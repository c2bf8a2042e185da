/*
 * Collects the fields of an activity correction and packs them into the JSON that
 * ActivityCorrectionOperation posts, adding an optional summary URI that is used locally after the
 * post. The setters can be called in any order before build. Unset strings are left out of the
 * JSON, because org.json drops null values, while seconds defaults to 0.
 */
package com.allalix.moves.operation;

import android.net.Uri;

import com.allalix.moves.util.BaseOperationBuilder;
import com.allalix.moves.util.DateHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCorrectionOperationBuilder extends BaseOperationBuilder<ActivityCorrectionOperation> {

    /**
     * Already formatted by DateHelper, so the JSON holds text rather than a Date.
     */
    private String startTime;
    private String oldActivity;
    private String newActivity;
    private double seconds;

    private Uri summaryUri;

    public ActivityCorrectionOperationBuilder withStartTime(Date date) {
        startTime = DateHelper.formatDate(date);
        return this;
    }

    public ActivityCorrectionOperationBuilder withOldActivity(String oldActivity) {
        this.oldActivity = oldActivity;
        return this;
    }

    public ActivityCorrectionOperationBuilder withNewActivity(String newActivity) {
        this.newActivity = newActivity;
        return this;
    }

    public ActivityCorrectionOperationBuilder withSeconds(double seconds) {
        this.seconds = seconds;
        return this;
    }

    public ActivityCorrectionOperationBuilder withSummaryUri(Uri summaryUri) {
        this.summaryUri = summaryUri;
        return this;
    }

    public ActivityCorrectionOperation build() {
        try {
            JSONObject correction = new JSONObject();
            correction.put("startTime", startTime);
            correction.put("oldActivity", oldActivity);
            correction.put("newActivity", newActivity);
            correction.put("seconds", seconds);
            setJson(correction);
            setPriority(2);
            // the summary uri is only needed for local handling
            json.put(ActivityCorrectionOperation.summaryUriKey, summaryUri == null ? null : summaryUri.toString());
            return new ActivityCorrectionOperation(json);
        } catch (JSONException e) {
            throw new IllegalStateException("building activity correct operation failed", e);
        }
    }

}
