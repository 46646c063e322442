/*
 * Holds the latest client_tokens map from the account settings. retrieve refreshes it, and callers
 * read it through copies or single lookups, each under the map's lock.
 */
package com.altarel.IMP.device.cloud;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The keys other services give this account (partner app keys and tokens), read from the cloud
 * after sign-in and kept until the next read.
 */
public class ClientRetriever {

    private final ExternalLinkRequest client;
    private final String deviceId;
    private final Map<String, String> tokens = new HashMap<String, String>();

    public ClientRetriever(String host, String version, int type, String deviceId) {
        this.client = new ExternalLinkRequest(host, version, type);
        this.deviceId = deviceId;
    }

    /** Reads the keys again. */
    public void retrieve() {
        String answer = client.send("GET", "/users/me/settings", null, null, null);
        // No answer, or any status other than 200, leaves the keys from the last good read in
        // place.
        if (answer == null || client.getLastStatusCode() != 200) {
            return;
        }
        try {
            JSONObject keys = new JSONObject(answer).optJSONObject("client_tokens");
            // Clearing and refilling under one lock means a reader sees either the old keys or the
            // new ones, never a mix; an answer without client_tokens leaves the map empty.
            synchronized (tokens) {
                tokens.clear();
                if (keys != null) {
                    for (Iterator<String> it = keys.keys(); it.hasNext(); ) {
                        String key = it.next();
                        tokens.put(key, keys.optString(key));
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed answer fails before the lock is taken, so the old keys stay and the
            // error is kept on the client.
            client.setLastError(e);
        }
    }

    public Set<String> getSharedKeys() {
        synchronized (tokens) {
            return new java.util.HashSet<String>(tokens.keySet());
        }
    }

    public String getToken(String key) {
        synchronized (tokens) {
            return tokens.get(key);
        }
    }

    public String getDeviceId() {
        return deviceId;
    }
}
