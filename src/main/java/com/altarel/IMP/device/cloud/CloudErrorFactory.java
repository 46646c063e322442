package com.altarel.IMP.device.cloud;

import com.altarel.IMP.device.DeviceException;
import com.altarel.util.Logger;

/**
 * Turns cloud failures (HTTP status, server sub-code, message) into the DeviceException the app
 * shows, and records sign-outs and reported errors in the log.
 */
public final class CloudErrorFactory {

    public static final String DEFAULT_MESSAGE = "The cloud service could not be reached. Please try again later.";

    private static boolean initialized;

    private CloudErrorFactory() {
    }

    public static synchronized void init() {
        initialized = true;
    }

    /**
     * type 1 is an account (sign-in) error. The code is the HTTP status with the type in front,
     * e.g. type 1 and status 401 give 1040100, so callers can tell account errors apart.
     */
    public static DeviceException createError(int type, int status, String subcode, String detail) {
        int code = type * 1000000 + status * 100;
        String message = detail == null || detail.isEmpty() ? DEFAULT_MESSAGE : detail;
        return new DeviceException(code, subcode == null ? "" : subcode, message);
    }

    public static DeviceException create(int type, int status, String subcode, String detail) {
        return createError(type, status, subcode, detail);
    }

    /**
     * From an error answer's JSON body ({"subcode", "message"}); a body that is not JSON is taken
     * as the message.
     */
    public static DeviceException create(int type, int status, String body) {
        String subcode = "";
        String message = body;
        if (body != null && body.trim().startsWith("{")) {
            try {
                org.json.JSONObject json = new org.json.JSONObject(body);
                subcode = json.optString("subcode", "");
                message = json.optString("message", null);
            } catch (org.json.JSONException e) {
                // keep the body as the message
            }
        }
        // type is the error range here (e.g. 600000 for media polling), so the code is range + status
        return new DeviceException(type + status, subcode, message == null || message.isEmpty() ? DEFAULT_MESSAGE : message);
    }

    public static void logSignOut(int code, String message) {
        Logger.warn("RP-Cloud", "signed out by the cloud: " + code + (message != null ? ", " + message : ""));
    }

    public static void report(DeviceException error) {
        if (error != null) {
            Logger.error("RP-Cloud", "cloud error " + error.getMessageType() + ": " + error.getMessage());
        }
    }

    static synchronized boolean isInitialized() {
        return initialized;
    }
}
