// Stand-in for the old Cast SDK's com.google.cast.NetworkRequest: a request that runs on a worker
// thread and answers with a status (0 for success).
package com.google.cast;

import android.net.Uri;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public abstract class NetworkRequest {
    protected static final int DEFAULT_TIMEOUT = 10000;

    protected final CastContext mCastContext;

    protected NetworkRequest(CastContext castContext) {
        this.mCastContext = castContext;
    }

    public abstract int execute();

    protected final SimpleHttpRequest performHttpGet(Uri uri, int timeoutMillis) throws IOException, TimeoutException {
        SimpleHttpRequest request = new SimpleHttpRequest();
        request.performGet(uri, timeoutMillis);
        return request;
    }
}
