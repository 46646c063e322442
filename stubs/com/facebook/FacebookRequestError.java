/*
 * Stand-in for the Facebook Android SDK 3.x (not served). Sign-in is a plain stand-in: a session
 * opens only when a test has called Session.setTestSignIn; Graph requests go over HTTP to the
 * Graph endpoint of the cloud stand-in (base URL in the system property "facebook.graph.url").
 */
package com.facebook;

/** The error a Graph request answered with. */
public class FacebookRequestError {
    private final int statusCode;
    private final String message;

    public FacebookRequestError(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "{HttpStatus: " + statusCode + ", message: " + message + "}";
    }
}
