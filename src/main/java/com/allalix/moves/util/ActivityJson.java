package com.allalix.moves.util;

import android.location.Location;
import android.text.TextUtils;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.LocationRecord;
import com.allalix.moves.provider.MovesContract.Event;
import com.allalix.moves.provider.MovesContract.StepData;
import com.allalix.moves.provider.TimestampedZone;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Stand Alone Utility class for formatting and manipulating json representations of Moves data
 * models
 * 
 */
public class ActivityJson {

    private static final String TAG = Logger.tagFor(ActivityJson.class);

    private static final boolean DEBUG = DeepLinks.debugMode;

    /**
     * Shared single instances; callers must not add to them, since every user would see the
     * change.
     */
    public static final JSONObject EMPTY_OBJECT = new JSONObject();

    public static final JSONArray EMPTY_ARRAY = new JSONArray();
    
    /*
     * Serializing to json
     */
    
    public static final JsonFactory serializer = new JsonFactory();

    public static void writeLocation(JsonGenerator writer, LocationRecord location) throws IOException {
        Location l = location.location;
        writer.writeStartObject();
        writer.writeNumberField("lon", l.getLongitude());
        writer.writeNumberField("lat", l.getLatitude());
        // Location time is in milliseconds and is written as fractional seconds, e.g. 1500 ms
        // gives 1.5.
        writer.writeNumberField("time", l.getTime() / 1000d);
        writer.writeNumberField("hacc", l.getAccuracy());
        writer.writeStringField("cust_provider", l.getProvider());
        writer.writeNumberField("desacc", location.sourceType);
        writer.writeEndObject();
    }

    public static void writeSteps(JsonGenerator writer, StepData steps) throws IOException {
        writer.writeStartObject();
        writer.writeStringField("source", steps.source);
        // Integer division to whole seconds truncates: 1999 ms becomes 1, not 2.
        writer.writeNumberField("from", steps.fromTime / 1000);
        writer.writeNumberField("to", steps.toTime / 1000);
        writer.writeNumberField("n", steps.count);
        writer.writeNumberField("filtered_n", steps.filteredCount);
        writer.writeEndObject();
    }

    public static void writeStepTotals(JsonGenerator writer, StepData steps) throws IOException {
        writer.writeStartObject();
        writer.writeNumberField("from", steps.fromTime / 1000);
        writer.writeNumberField("to", steps.toTime / 1000);
        writer.writeNumberField("n", steps.count);
        writer.writeEndObject();
    }

    public static void writeEvent(JsonGenerator writer, Event event) throws IOException {
        writer.writeStartObject();
        // The timestamp is truncated to whole seconds like the step times.
        writer.writeNumberField("timestamp", event.timestamp / 1000);
        writer.writeStringField("category", event.category);
        writer.writeStringField("event", event.name);
        // The sid key is left out entirely when there is no session id.
        if (event.sessionId != null) {
            // optional session id
            writer.writeStringField("sid", event.sessionId);
        }
        writeEventDetails(writer, event.details);
        writer.writeEndObject();
    }

    public static void writeTimestampedName(JsonGenerator writer, TimestampedZone zone) throws IOException {
        writer.writeStartObject();
        writer.writeNumberField("timestamp", zone.timestamp / 1000);
        writer.writeStringField("name", zone.timeZoneId);
        writer.writeEndObject();
    }

    /**
     * Writes event details to {@code writer}
     * 
     * @param writer start or end object expected
     * @param details one of {@code null}, {@code String}, {@code String[]} or {@code String[][]}.
     *      Strings and string arrays are added with optional key {@code "details"} in the event
     *      object. String[][]s are written as an object of key-value pairs under {@code "details"}.
     * @throws IOException from {@code writer}
     */
    private static void writeEventDetails(JsonGenerator writer, Object details) throws IOException {
        // Null details add no key at all; a type other than the three listed throws rather than
        // being dropped.
        if (details == null) {
            return;
        } else if (details instanceof String) {
            writer.writeStringField("details", (String) details);
        } else if (details instanceof String[]) {
            writeStringArray(writer, "details", (String[]) details);
        } else if (details instanceof String[][]) {
            writeStringPairs(writer, "details", (String[][]) details);
        } else {
            throw new IllegalArgumentException("type not supported for event details: "
                    + details.getClass().getName());
        }
    }

    public static void writeStringArray(JsonGenerator writer, String key, String[] values)
            throws IOException {
        writer.writeArrayFieldStart(key);
        // A null array still writes the key; only the element loop is replaced.
        if (values == null) {
            writer.writeNull();
        } else {
            for (int i = 0, len = values.length; i < len; ++i) {
                writer.writeString(values[i]);
            }
        }
        writer.writeEndArray();
    }

    /**
     * Writes each of {@code pairs} as object keystrings to writer
     * 
     * @param pairs array of key-value pairs
     */
    public static void writeStringPairs(JsonGenerator writer, String key, String[][] pairs)
            throws IOException {
        writer.writeObjectFieldStart(key);
        if (pairs == null) {
            writer.writeNull();
        } else {
            for (int i = 0, len = pairs.length; i < len; ++i) {
                // Each row must have at least two entries: [0] is the key and [1] the value. Extra
                // entries are ignored, and shorter rows throw ArrayIndexOutOfBoundsException.
                writer.writeStringField(pairs[i][0], pairs[i][1]);
            }
        }
        writer.writeEndObject();
    }

    /**
     * Appends the time from {@code older} to {@code newer}, in tenths of a second, to the writer.
     * 
     * @param writer writer to append time delta
     * @param older older location
     * @param newer newer location
     * @throws IOException from {@code writer}
     */
    public static void writeTimeDelta(JsonGenerator writer, LocationRecord older,
            LocationRecord newer) throws IOException {
        long deltaTime = newer.location.getTime() - older.location.getTime();
        // Milliseconds divided by 100 give tenths of a second, truncated: 2550 ms becomes 25.
        deltaTime /= 100;
        // The assert runs only when assertions are enabled; otherwise the value is written as is.
        assert deltaTime >= 0 : "negative delta time between locations, newer: " + newer
                + ", older: " + older + ", delta: " + deltaTime;
        writer.writeNumber((int) deltaTime);
    }

    /*
     * JSON Manipulation
     */

    /**
     * Pretty prints json object represented by input; returned string can be fed to {@code
     * new JsonObject(input)}; returns {@code null} if input is unable to parse as object
     * 
     * @param json input json to print
     * @return parsed json pretty printed, or {@code null} if input could not be parsed as json
     *         object
     */
    public static String prettyPrintObject(String json) {
        // Null or empty input returns null without trying to parse.
        if (!TextUtils.isEmpty(json)) {
            try {
                // Indent of 2 spaces per nesting level.
                return new JSONObject(json).toString(2);
            } catch (JSONException exc) {
                // not a json object; null is returned
            }
        }
        return null;
    }

    public static String prettyPrintArray(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                return new JSONArray(json).toString(2);
            } catch (JSONException exc) {
                // not a json array; null is returned
            }
        }
        return null;
    }

    /**
     * Replaces activity type of a segment that contains the specified {@code day} with {@code
     * newActivity} replacing {@code oldActivity}
     * 
     * @param segments array of segment objects returned with JSON representation of a calendar item
     * @param day indicated the time when the old activity occurred
     * @return {@code true} if activity was replaced successfully, {@code false} otherwise
     * @throws JSONException on malformed input
     */
    public static boolean replaceActivityAt(JSONArray segments, Date day, String oldActivity,
            String newActivity) throws JSONException {
        boolean result = false;
        // Times are compared as formatted strings, so segment and activity times must use the same
        // format as DateHelper.formatDate.
        String dateStr = DateHelper.formatDate(day);
        int n = segments.length();
        for (int i = 0; i < n; i++) {
            JSONObject segment = segments.getJSONObject(i);
            // Only move segments are searched; place segments are skipped.
            if ("move".equals(segment.getString("type"))) {
                String startTime = segment.getString("startTime");
                String endTime = segment.getString("endTime");
                if (DateHelper.isWithinRange(dateStr, startTime, endTime)) {
                    JSONArray activities = segment.getJSONArray("activities");
                    int k = activities.length();
                    for (int j = 0; j < k; j++) {
                        JSONObject activity = activities.getJSONObject(j);
                        // Exact string match, so only an activity starting at exactly this time is
                        // replaced.
                        if (activity.getString("startTime").equals(dateStr)) {
                            String oldActual = activity.getString("activity");
                            // A mismatch is only logged; the new activity is written anyway.
                            if (!oldActual.equals(oldActivity)) {
                                Logger.logWarning(TAG, "expected old activity: " + oldActivity
                                        + " did not match actual: " + oldActual
                                        + ", still overwriting");
                            }
                            activity.put("activity", newActivity);
                            return true;
                        }
                    }
                    Logger.logError(TAG,
                            "segment matched searched time range but could not find correct activity");
                    // The first move segment whose range contains the time decides the result;
                    // later segments are not searched.
                    return false;
                }
            }
        }
        // Reached only when no move segment covers the time, so the result is false.
        return result;
    }

    /**
     * Updates every place in {@code places} equal to {@code lookupPlace} with fields from {@code
     * newPlace}; places are compared based on id field only
     * 
     * @return {@code true} if any object in {@code places} has been modified
     * @throws JSONException if json objects do not contain values needed for json operations
     */
    public static boolean updatePlace(JSONArray places, JSONObject lookupPlace, JSONObject newPlace)
            throws JSONException {
        boolean modified = false;
        int n = places.length();
        for (int i = 0; i < n; i++) {
            JSONObject segment = places.getJSONObject(i);
            // Every matching place is visited, not just the first.
            if ("place".equals(segment.getString("type"))) {
                JSONObject current = segment.getJSONObject("place");
                if (samePlace(current, lookupPlace)) {
                    modified |= mergePlaceFields(newPlace, current);
                }
            }
        }
        return modified;
    }

    /**
     * Compares two place objects
     * 
     * @return {@code true} if {@code place1} is the same as {@code place2}, {@code false} otherwise;
     *      this method only compares the place id fields, not any other field
     */
    public static boolean samePlace(JSONObject place1, JSONObject place2) throws JSONException {
        // Ids are compared as longs; a null place or a missing id on either side means not the
        // same, never an exception.
        return place1 != null && place2 != null && place1.has("id") && place2.has("id")
                && place1.getLong("id") == place2.getLong("id");
    }

    /**
     * Merges place fields from {@code newPlace} to {@code oldPlace} place object.
     * 
     * @param newPlace source place object to merge fields from
     * @param oldPlace destination place object to merge fields to
     * @return {@code true} if any field was actually added / updated in old place object
     * @throws JSONException json operation is malformed
     */
    public static boolean mergePlaceFields(JSONObject newPlace, JSONObject oldPlace)
            throws JSONException {
        String newText;
        String oldText;
        boolean modified = false;
        if (newPlace.has("name")) {
            newText = newPlace.getString("name");
            // A missing old name counts as different, so the name is added.
            oldText = oldPlace.has("name") ? oldPlace.getString("name") : null;
            if (!newText.equals(oldText)) {
                oldPlace.put("name", newText);
                modified = true;
            }
        }
        if (newPlace.has("type")) {
            newText = newPlace.getString("type");
            // Unlike name, a type in newPlace requires oldPlace to have a type, or getString
            // throws.
            oldText = oldPlace.getString("type");
            if (!newText.equals(oldText)) {
                oldPlace.put("type", newText);
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Copies a json object
     * 
     * @param jsonObject source json object to be copied
     * @return copy of {@code jsonObject}; {@code null} input returns {@code null}
     */
    public static JSONObject copyJson(JSONObject jsonObject) {
        try {
            // Deep copy by a serialize-and-parse round trip, so changes to the copy never reach
            // the source.
            return (jsonObject != null) ? new JSONObject(jsonObject.toString()) : null;
        } catch (JSONException exc) {
            throw new IllegalStateException("failed to copy json object: " + jsonObject, exc);
        }
    }

    /**
     * JSONObjects are not type safe, so if a value is not explicitly added, they throw an
     * exception on a bool access, so we have to get and then get an int if we don't have a bool.
     */
    public static boolean getBooleanOrInt(JSONObject obj, String key) throws JSONException {
        boolean val;
        try {
            val = obj.getBoolean(key);
        } catch (JSONException e) {
            // Falls back to an int: only 1 is true, any other number is false, and a missing or
            // non-numeric value throws.
            int i = obj.getInt(key);
            val = 1 == i;
        }
        return val;
    }

}
