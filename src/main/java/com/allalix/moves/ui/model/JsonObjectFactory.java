package com.allalix.moves.ui.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds models from the org.json objects of the server's storyline (the Gson-based
 * counterpart is GsonObjectFactory).
 */
public class JsonObjectFactory {

    /**
     * Parses a segment's "place" object.
     *
     * @param json the place object, may be null (no place in the segment)
     * @param fallback returned when json is null
     * @param nameOptional when true a place without "name" (e.g. an unknown place) is parsed
     *                     with a null name; when false the name is required as in
     *                     {@link PlaceModel#PlaceModel(JSONObject)}
     * @return the parsed place, or fallback
     * @throws JSONException when a required field is missing
     */
    public static PlaceModel place(JSONObject json, PlaceModel fallback, boolean nameOptional) throws JSONException {
        if (json == null) {
            return fallback;
        }
        if (!nameOptional || json.has("name")) {
            return new PlaceModel(json);
        }
        PlaceModel place = new PlaceModel(json.optLong("id", PlaceModel.NO_ID), json.getString("type"), null);
        place.expired = json.optString("expired", null);
        place.extra = json.optJSONObject("extra");
        if (json.has("location")) {
            place.location = new LocationModel(json.getJSONObject("location"));
        }
        return place;
    }
}
