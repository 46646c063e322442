// Stand-in for Google Play services' com.google.android.gms.common.api.Api: names an API a client connects to.
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

}
