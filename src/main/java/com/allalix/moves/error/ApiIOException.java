/*
 * IOException that carries an ApiError. Every constructor leads to the last one, which uses the
 * error's describe text as the exception message.
 */
package com.allalix.moves.error;

import java.io.IOException;

public class ApiIOException extends IOException {

    private ApiError error;

    public ApiIOException(int code, String message, String details) {
        this(ApiError.createDetailed(code, message, details));
    }

    public ApiIOException(ApiError error) {
        this(error, null);
    }

    public ApiIOException(ApiError aError, Throwable cause) {
        super(aError.toString(), cause);
        this.error = aError;
    }

    public ApiError getError() {
        return error;
    }
}
