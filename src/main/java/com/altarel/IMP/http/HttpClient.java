package com.altarel.IMP.http;

import com.altarel.util.URL;

import java.io.Closeable;
import java.io.IOException;

/**
 * Opens HTTP connections and keeps the round-trip time of the last answered request.
 */
public class HttpClient implements Closeable {
    private volatile long latency = -1;
    private boolean closed;

    public synchronized HttpConnection openConnection(URL url) throws IOException {
        if (closed) {
            throw new IOException("HttpClient is closed");
        }
        return new HttpConnection(this, new java.net.URL(url.getSpec()));
    }

    /** Milliseconds from connecting to the response code of the last request; -1 before any. */
    public long getLatency() {
        return latency;
    }

    void recordLatency(long millis) {
        latency = millis;
    }

    @Override
    public synchronized void close() {
        closed = true;
    }
}
