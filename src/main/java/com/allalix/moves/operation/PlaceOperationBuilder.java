/*
 * Assembles the JSON for a PlaceOperation: a segment with start and end times, the new place and
 * the previous place. It also adds a placeOperation marker and an optional summary URI, which
 * PlaceOperation reads locally. The create or update choice must be made before build, and build
 * also requires both places to be set.
 */
package com.allalix.moves.operation;

import android.net.Uri;

import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.util.BaseOperationBuilder;
import com.allalix.moves.util.DateHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceOperationBuilder extends BaseOperationBuilder<PlaceOperation> {

    private String operation;

    private JSONObject segment;
    private JSONObject place;
    private JSONObject oldPlace;

    /**
     * summaryUri must not be null, since toString is called on it directly; the value is written
     * straight into the inherited json.
     */
    public PlaceOperationBuilder withSummaryUri(Uri summaryUri) {
        try {
            json.put("summaryUri", summaryUri.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException("formatting uri to json failed", e);
        }
        return this;
    }

    /**
     * Both dates are formatted by DateHelper. If this is never called, the segment key is absent
     * from the built JSON, because org.json drops null values.
     */
    public PlaceOperationBuilder withSegment(Date from, Date until) {
        try {
            segment = new JSONObject();
            segment.put("startTime", DateHelper.formatDate(from));
            segment.put("endTime", DateHelper.formatDate(until));
        } catch (JSONException e) {
            throw new IllegalArgumentException("formatting segment json failed", e);
        }
        return this;
    }

    public PlaceOperationBuilder withPlace(PlaceModel place) {
        try {
            this.place = place.toJSON();
        } catch (JSONException e) {
            throw new IllegalArgumentException("formatting place json failed", e);
        }
        return this;
    }

    /**
     * Accepts null, but build then rejects the builder for both create and update.
     */
    public PlaceOperationBuilder withOldPlace(PlaceModel oldPlace) {
        try {
            this.oldPlace = oldPlace != null ? oldPlace.toJSON() : null;
        } catch (JSONException e) {
            throw new IllegalArgumentException("formatting place json failed", e);
        }
        return this;
    }

    public PlaceOperationBuilder create() {
        return setOperation("create");
    }

    public PlaceOperationBuilder update() {
        return setOperation("update");
    }

    private PlaceOperationBuilder setOperation(String operation) {
        this.operation = operation;
        return this;
    }

    public PlaceOperation build() {
        if (operation == null) {
            throw new IllegalStateException("operation must be set");
        }
        // Only create and update can be set through the public methods, so this is true whenever
        // build gets past the null check.
        boolean isCreateOrUpdate = operation.equals("create")
                || operation.equals("update");
        if (isCreateOrUpdate && (oldPlace == null || place == null)) {
            throw new IllegalStateException("old and new place need to be set for create and update");
        }

        try {
            // Shadows the place field; this.place below refers to the new place JSON.
            JSONObject place = new JSONObject();
            place.put("segment", segment);
            place.put("place", this.place);
            place.put("oldPlace", oldPlace);
            setJson(place);
            setPriority(1);

            // the operation is only needed for local handling
            json.put("placeOperation", operation);

            return new PlaceOperation(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("building update place operation failed", e);
        }
    }

}
