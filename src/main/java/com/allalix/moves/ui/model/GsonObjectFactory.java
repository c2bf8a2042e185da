/*
 * Static Gson helpers that turn JSON from readers, streams, byte arrays or strings into
 * ProfileModel, SummaryModel, SummaryModel.Activity or any given class, and serialize objects back
 * to JSON. Every method shares one Gson instance.
 */
package com.allalix.moves.ui.model;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public class GsonObjectFactory {

    /**
     * Gson instances are thread-safe, so one instance serves every caller.
     */
    private static final Gson sGson = new Gson();

    public static ProfileModel parseProfile(Reader reader) {
        return sGson.fromJson(reader, ProfileModel.class);
    }

    public static ProfileModel parseProfile(InputStream inStream) {
        // The reader is built without a charset, so bytes are decoded with the platform default,
        // unlike parseSummary(byte[]) which fixes UTF-8.
        return parseProfile(new InputStreamReader(inStream));
    }

    public static ProfileModel parseProfile(String json) {
        return sGson.fromJson(json, ProfileModel.class);
    }

    public static SummaryModel parseSummary(byte[] data) {
        return sGson.fromJson(
                new InputStreamReader(new ByteArrayInputStream(data), Charset.forName("UTF-8")),
                SummaryModel.class);
    }

    public static SummaryModel parseSummary(String json) {
        return sGson.fromJson(json, SummaryModel.class);
    }

    public static SummaryModel.Activity parseSummaryActivity(String json) {
        return sGson.fromJson(json, SummaryModel.Activity.class);
    }

    public static <T> T parseJson(String json, Class<T> type) {
        return sGson.fromJson(json, type);
    }

    public static String toJson(Object o) {
        return sGson.toJson(o);
    }
}
