/*
 * Holds a latitude and longitude as doubles, converts them to and from org.json objects under the
 * keys lat and lon, and defines value equality with a hashCode that agrees with it.
 */
package com.allalix.moves.ui.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationModel {

    public double latitude;
    public double longitude;

    public LocationModel() {
        // empty place holder
    }

    /**
     * Copies both primitive values, so later changes to either object do not affect the other.
     */
    public LocationModel(LocationModel loc) {
        this.latitude = loc.latitude;
        this.longitude = loc.longitude;
    }

    public LocationModel(double lat, double lon) {
        latitude = lat;
        longitude = lon;
    }

    public LocationModel(JSONObject json) throws JSONException {
        // getDouble throws JSONException when lat or lon is missing or not numeric, so both keys
        // are required.
        this(json.getDouble("lat"), json.getDouble("lon"));
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json rejects NaN and infinite doubles here with a JSONException.
        json.put("lat", latitude);
        json.put("lon", longitude);
        return json;
    }

    @Override
    public String toString() {
        return new StringBuilder().
                append("LocationModel").
                append('{').
                append("latitude").
                append('=').
                append(latitude).
                append(", ").
                append("longitude").
                append('=').
                append(longitude).
                append('}').
                toString();
    }

    @Override
    public int hashCode() {
        int result = 7;
        // Each field is folded as Double.hashCode does, by xoring the high and low 32 bits of its
        // bit pattern, then mixed in with multiplier 37.
        result = result * 37 + (int) (Double.doubleToLongBits(latitude) ^ (Double.doubleToLongBits(latitude) >>> 32));
        result = result * 37 + (int) (Double.doubleToLongBits(longitude) ^ (Double.doubleToLongBits(longitude) >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object object) {
        boolean equals = false;
        if (object != null) {
            if (getClass() == object.getClass()) {
                LocationModel location = (LocationModel) object;
                // Comparing bit patterns keeps equals consistent with hashCode: two NaN latitudes
                // count as equal, while 0.0 and -0.0 do not.
                equals = ((Double.doubleToLongBits(latitude) == Double.doubleToLongBits(location.latitude))
                        && (Double.doubleToLongBits(longitude) == Double.doubleToLongBits(location.longitude)));
            }
        }
        return equals;
    }
}
