/*
 * Stand-in for the Facebook Android SDK 3.x (not served). Sign-in is a plain stand-in: a session
 * opens only when a test has called Session.setTestSignIn; Graph requests go over HTTP to the
 * Graph endpoint of the cloud stand-in (base URL in the system property "facebook.graph.url").
 */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
    Object getProperty(String name);

    JSONObject getInnerJSONObject();

    final class Factory {
        private Factory() {
        }

        public static GraphObject create(JSONObject json) {
            return new GraphUserImpl(json);
        }
    }
}
