/*
 * Immutable error value with a domain, code, message and optional details. The two factories fix
 * the domain: createDetailed uses 1000 and create uses 2000 with no details. describe renders the
 * error as one string.
 */
package com.allalix.moves.error;

public final class ApiError {

    public final int domain;
    public final int code;
    public final String message;
    public final Object details;

    private ApiError(int domain, int code, String message, Object details) {
        this.domain = domain;
        this.code = code;
        this.message = message;
        this.details = details;
    }

    public static ApiError createDetailed(int code, String message, String details) {
        return new ApiError(1000, code, message, details);
    }


    public static ApiError create(int code, String message) {
        return new ApiError(2000, code, message, null);
    }

    @Override
    public String toString() {
        return describe();
    }

    /**
     * Example: createDetailed(401, "old", "old") yields "E1000#401 old/old", while create(5, null)
     * yields "E2000#5".
     */
    public String describe() {
        StringBuilder builder = new StringBuilder();
        builder.append("E").append(domain);
        builder.append("#").append(code);
        if (message != null) {
            builder.append(" ").append(message);
        }
        if (details != null) {
            builder.append('/').append(details.toString());
        }
        return builder.toString();
    }
}
