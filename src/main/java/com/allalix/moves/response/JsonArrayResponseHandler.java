/*
 * Parses a 200 response body into a JSONArray; BaseResponseHandler rejects every other status
 * before parsing.
 */
package com.allalix.moves.response;

import android.text.TextUtils;

import com.allalix.moves.error.ApiError;
import com.allalix.moves.error.ApiRuntimeException;
import com.allalix.moves.util.ActivityJson;

import java.io.IOException;

import org.json.JSONArray;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class JsonArrayResponseHandler extends BaseResponseHandler<JSONArray> {

    public JsonArrayResponseHandler() {
        super(200);
    }

    @Override
    protected JSONArray parseResponse(HttpEntity entity, HttpResponse response) throws IOException {
        try {
            String json = EntityUtils.toString(entity);
            // An empty body returns the shared ActivityJson.EMPTY_ARRAY instead of failing.
            // Malformed JSON becomes an unchecked ApiRuntimeException with error code 2010.
            return TextUtils.isEmpty(json) ? ActivityJson.EMPTY_ARRAY : new JSONArray(json);
        } catch (JSONException e) {
            throw new ApiRuntimeException(ApiError.create(2010, e.getMessage()), e);
        }
    }

}
