/*
 * Unchecked exception that keeps an ApiError and uses its text as its message.
 */
package com.allalix.moves.error;

public class ApiRuntimeException extends RuntimeException {

    private ApiError error;

    public ApiRuntimeException(ApiError error, Throwable cause) {
        super(error.toString(), cause);
        this.error = error;
    }
}
