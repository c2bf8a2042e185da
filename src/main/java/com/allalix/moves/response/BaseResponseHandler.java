package com.allalix.moves.response;

import b.a.a.ae;
import b.a.a.c.q;
import b.a.a.k_2;
import b.a.a.s;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.error.ApiIOException;
import com.allalix.moves.error.OutdatedVersionException;
import com.allalix.moves.log.Logger;

import java.io.IOException;

/**
 * Base response handler for api connectivity. To be extended.
 * 
 * @param <T>
 *            type of parsed response.
 */
public abstract class BaseResponseHandler<T> implements q<T> {
    private static final boolean debug = DeepLinks.debugMode;
    private static final String tag = Logger.tagFor(BaseResponseHandler.class);

    /**
     * Status codes this handler accepts. -1 matches any code and leaves status handling to the
     * subclass.
     */
    protected int[] acceptedCodes;
    protected int statusCode;
    private s response;

    public int getStatusCode() {
        return statusCode;
    }

    public BaseResponseHandler(int... acceptedCodes) {
        this.acceptedCodes = acceptedCodes;
    }

    /**
     * Checks the status of the response and parses its entity.
     */
    @Override
    public T a(s response) throws IOException {
        // Stored before the status check, so getResponse() still returns it after checkResponse
        // throws.
        this.response = response;
        checkResponse(response);
        // Declared outside the try so the finally block can reach it. It stays null if
        // response.b() throws, and closeQuietly skips null.
        k_2 entity = null;
        try {
            entity = response.b();
            return parseResponse(entity, response);
        } finally {
            closeQuietly(entity);
        }
    }

    public s getResponse() {
        return response;
    }

    protected void checkResponse(s response) throws IOException {
        ae status = response.a();
        // Kept in a field so subclasses can branch on it in parseResponse.
        statusCode = status.b();
        if (debug) {
            Logger.logDebug(tag, "code: " + statusCode);
        }

        // handle: 401 - check whether the client version is outdated
        if (statusCode == 401) {
            // A 401 always throws, even when 401 or -1 is in acceptedCodes, because this check
            // runs before the loop.
            String json = b.a.a.n.d.c(response.b());
            if (OutdatedVersionException.isOutdatedResponse(json)) {
                throw new OutdatedVersionException();
            }
            throw new ApiIOException(statusCode, status.c(), json);
        }

        boolean validStatus = false;
        for (int code : acceptedCodes) {
            // wild-card, catches everything
            if (code == -1 || statusCode == code) {
                validStatus = true;
                break;
            }
        }
        // An empty acceptedCodes array rejects every status.
        if (!validStatus) {
            String json = b.a.a.n.d.c(response.b());
            throw new ApiIOException(statusCode, status.c(), json);
        }
    }

    /**
     * Parses the entity of a response that passed
     * {@link #checkResponse(s)}.
     * 
     * @param entity
     * @return the parsed entity.
     * @throws IOException
     */
    protected abstract T parseResponse(k_2 entity, s response) throws IOException;

    /**
     * Close failures are dropped so they never replace the parse result or an exception already
     * being thrown.
     */
    protected static void closeQuietly(k_2 entity) {
        if (entity != null) {
            try {
                entity.h();
            } catch (IOException ignore) {
            }
        }
    }
}
