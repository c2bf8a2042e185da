/*
 * Parses a response body into a JSONObject. By default only status 200 passes
 * BaseResponseHandler's check, while the varargs constructor lets callers accept other codes,
 * including -1 as a wild card.
 */
package com.allalix.moves.response;

import android.text.TextUtils;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.error.ApiError;
import com.allalix.moves.error.ApiRuntimeException;
import com.allalix.moves.log.Logger;
import com.allalix.moves.util.ActivityJson;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectResponseHandler extends BaseResponseHandler<JSONObject> {
    private static final boolean debug = DeepLinks.debugMode;
    private static final String tag = Logger.tagFor(JsonObjectResponseHandler.class);

    public JsonObjectResponseHandler() {
        super(200);
    }

    public JsonObjectResponseHandler(int... acceptedCodes) {
        super(acceptedCodes);
    }

    @Override
    protected JSONObject parseResponse(HttpEntity entity, HttpResponse response) throws IOException {
        try {
            String json = EntityUtils.toString(entity);
            if (debug) {
                Logger.logDebug(tag, "json response: " + response);
            }
            // An empty body yields the shared ActivityJson.EMPTY_OBJECT, so callers get an object
            // rather than null. Malformed JSON is rethrown as an unchecked ApiRuntimeException
            // with error code 2010.
            return TextUtils.isEmpty(json) ? ActivityJson.EMPTY_OBJECT : new JSONObject(json);
        } catch (JSONException e) {
            throw new ApiRuntimeException(ApiError.create(2010, e.getMessage()), e);
        }
    }

}
