/*
 * Marks an outdated client with error E1000#401 old/old. isOutdatedResponse checks whether a
 * response body reports that status.
 */
package com.allalix.moves.error;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OutdatedVersionException extends ApiIOException {

    public OutdatedVersionException() {
        super(401, "old", "old");
    }


    /**
     * Whether the response is an outdated version response
     */
    public static boolean isOutdatedResponse(String response) {
        // Empty text, invalid JSON and a missing "status" key all yield false, because getString
        // throws JSONException when the key is absent.
        boolean outdated = false;
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject obj = new JSONObject(response);
                String status = obj.getString("status");
                outdated = "old".equals(status);
            } catch (JSONException e) {
                // not outdated on exception
            }
        }
        return outdated;
    }
}
