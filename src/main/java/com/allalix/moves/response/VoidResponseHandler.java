/*
 * Accepts only status 200 and returns null without reading the body; BaseResponseHandler still
 * consumes the entity.
 */
package com.allalix.moves.response;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class VoidResponseHandler extends BaseResponseHandler<Void> {

    public VoidResponseHandler() {
        super(200);
    }

    @Override
    protected Void parseResponse(HttpEntity entity, HttpResponse response) {
        // does nothing
        return null;
    }

}
