/*
 * Tracks one media command: an id and type fixed at creation, an optional error, a completed or
 * cancelled outcome, and caller data kept under string keys. Package code records errors with
 * setError and ends the command with complete or cancel. Each of these notifies whatever listener
 * is registered at that moment.
 */
package com.google.cast;

import java.util.HashMap;

import org.json.JSONObject;

public final class MediaProtocolCommand {
    public static final int ERROR_FAILED_TO_LOAD_MEDIA = -2;
    public static final int ERROR_INVALID_PLAYER_STATE = -1;
    public static final int ERROR_INVALID_REQUEST = -4;
    public static final int ERROR_MEDIA_LOAD_CANCELLED = -3;
    public static final String RAMP_ERROR_DOMAIN = "ramp";
    public static final String TYPE_INFO = "INFO";
    public static final String TYPE_LOAD = "LOAD";
    public static final String TYPE_PLAY = "PLAY";
    public static final String TYPE_SELECT_TRACKS = "SELECT_TRACKS";
    public static final String TYPE_STOP = "STOP";
    public static final String TYPE_VOLUME = "VOLUME";
    private long commandId;
    private boolean completed;
    private boolean errored;
    private String errorDomain;
    /**
     * errorCode is 0, and the domain and info are null, until setError runs.
     */
    private long errorCode;
    private JSONObject errorInfo;
    private Listener listener;
    private String type;
    private HashMap<String, Object> userObjects;
    private boolean cancelled;

    MediaProtocolCommand(long commandId, String type) {
        this.commandId = commandId;
        this.type = type;
        this.userObjects = new HashMap<>();
    }

    long getCommandId() {
        return this.commandId;
    }

    /**
     * Records state without notifying the listener, so it must run before complete for onCompleted
     * to see hasError return true.
     */
    void setError(String errorDomain, long errorCode, JSONObject errorInfo) {
        this.errorDomain = errorDomain;
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
        this.errored = true;
    }

    /**
     * The listener is read at call time, so one set after complete or cancel is never told of the
     * outcome.
     */
    void complete() {
        this.completed = true;
        if (this.listener != null) {
            this.listener.onCompleted(this);
        }
    }

    void cancel() {
        this.cancelled = true;
        if (this.listener != null) {
            this.listener.onCancelled(this);
        }
    }

    public void clearUserObjects() {
        this.userObjects.clear();
    }

    public long getErrorCode() {
        return this.errorCode;
    }

    public String getErrorDomain() {
        return this.errorDomain;
    }

    public JSONObject getErrorInfo() {
        return this.errorInfo;
    }

    public String getType() {
        return this.type;
    }

    public Object getUserObject(String key) {
        return this.userObjects.get(key);
    }

    public boolean hasError() {
        return this.errored;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public boolean isCompleted() {
        return this.completed;
    }

    /**
     * Returns the value previously stored under key, or null if there was none.
     */
    public Object putUserObject(String key, Object value) {
        return this.userObjects.put(key, value);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onCancelled(MediaProtocolCommand mediaProtocolCommand);

        void onCompleted(MediaProtocolCommand mediaProtocolCommand);
    }
}
