package com.altarel.IMP.chromecast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for messages requesting to the Cast device to load, unload or show
 * a subtitle file.
 *
 */
public abstract class SubtitlesMessage {
    /**
     * One kind per request named in the class comment; it is held in type.
     */
    public enum Type {
        LOAD, SHOW, UNLOAD;
    }

    /** Kind of the message **/
    protected Type type;

    /**
     * Return json representation of the message.
     *
     * @return json object
     * @throws JSONException
     */
    public abstract JSONObject toJson() throws JSONException;
}
