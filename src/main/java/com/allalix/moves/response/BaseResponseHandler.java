package com.allalix.moves.response;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.error.ApiIOException;
import com.allalix.moves.error.OutdatedVersionException;
import com.allalix.moves.log.Logger;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * Base response handler for api connectivity. To be extended.
 * 
 * @param <T>
 *            type of parsed response.
 */
public abstract class BaseResponseHandler<T> implements ResponseHandler<T> {
    private static final boolean debug = DeepLinks.debugMode;
    private static final String tag = Logger.tagFor(BaseResponseHandler.class);

    /**
     * Status codes this handler accepts. -1 matches any code and leaves status handling to the
     * subclass.
     */
    protected int[] acceptedCodes;
    protected int statusCode;
    private HttpResponse response;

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
    public T handleResponse(HttpResponse response) throws IOException {
        // Stored before the status check, so getResponse() still returns it after checkResponse
        // throws.
        this.response = response;
        checkResponse(response);
        // Declared outside the try so the finally block can reach it. It stays null if
        // response.getEntity() throws, and closeQuietly skips null.
        HttpEntity entity = null;
        try {
            entity = response.getEntity();
            return parseResponse(entity, response);
        } finally {
            closeQuietly(entity);
        }
    }

    public HttpResponse getResponse() {
        return response;
    }

    protected void checkResponse(HttpResponse response) throws IOException {
        StatusLine status = response.getStatusLine();
        // Kept in a field so subclasses can branch on it in parseResponse.
        statusCode = status.getStatusCode();
        if (debug) {
            Logger.logDebug(tag, "code: " + statusCode);
        }

        // handle: 401 - check whether the client version is outdated
        if (statusCode == 401) {
            // A 401 always throws, even when 401 or -1 is in acceptedCodes, because this check
            // runs before the loop.
            String json = EntityUtils.toString(response.getEntity());
            if (OutdatedVersionException.isOutdatedResponse(json)) {
                throw new OutdatedVersionException();
            }
            throw new ApiIOException(statusCode, status.getReasonPhrase(), json);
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
            String json = EntityUtils.toString(response.getEntity());
            throw new ApiIOException(statusCode, status.getReasonPhrase(), json);
        }
    }

    /**
     * Parses the entity of a response that passed
     * {@link #checkResponse(HttpResponse)}.
     * 
     * @param entity
     * @return the parsed entity.
     * @throws IOException
     */
    protected abstract T parseResponse(HttpEntity entity, HttpResponse response) throws IOException;

    /**
     * Close failures are dropped so they never replace the parse result or an exception already
     * being thrown.
     */
    protected static void closeQuietly(HttpEntity entity) {
        if (entity != null) {
            try {
                EntityUtils.consume(entity);
            } catch (IOException ignore) {
            }
        }
    }
}
