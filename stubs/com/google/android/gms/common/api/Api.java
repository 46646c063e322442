// Stand-in for Google Play services' com.google.android.gms.common.api.Api: names an API a client
// connects to. An API's stand-in decides whether a client's connection to it succeeds (connect) and
// hears when the client disconnects.
package com.google.android.gms.common.api;

import android.content.Context;

public class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    /** Connects the client with these options; false when the service can't be reached. */
    protected boolean connect(Context context, GoogleApiClient client, O options) {
        return true;
    }

    protected void disconnect(GoogleApiClient client) {
    }
}
