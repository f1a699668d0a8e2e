/*
 * Carries a non-success HTTP status from the update server and builds the user text for it; the
 * remedy depends on the status code.
 */
package com.sun.patchpro.model;

/**
 * The server answered a request with an HTTP status other than success.
 */
public class BadHttpResponseException extends PatchProException {
    public BadHttpResponseException(String name, String messageKey, String remedyKey, int severity) {
        super(name, messageKey, remedyKey, severity);
    }

    public static String getBadHttpResponseExceptionMessage(int code) {
        return "The update server answered with HTTP status " + code + ".";
    }

    public static String getBadHttpResponseExceptionRemedy(int code) {
        // Only 401 and 403 point to the credentials; any other code, such as 500, gets the retry
        // remedy.
        return (code == 401 || code == 403)
            ? "Check the user name and password used for the update server."
            : "Check the update server setting and try again later.";
    }
}
