package com.allalix.moves.response;

import b.a.a.k_2;
import b.a.a.s;

/**
 * Accepts only status 200 and ignores the body. The base class still closes it.
 */
public class VoidResponseHandler extends BaseResponseHandler<Void> {

    public VoidResponseHandler() {
        super(200);
    }

    @Override
    protected Void parseResponse(k_2 entity, s response) {
        // does nothing
        return null;
    }

}
