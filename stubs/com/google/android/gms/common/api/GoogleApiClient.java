// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient. connect()
// asks each added API's stand-in to connect the client (Cast: a receiver whose route a provider
// published) and reports the outcome on the main thread: onConnected, or NETWORK_ERROR to the
// failure listeners.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
        private final Map<Api<?>, Object> apis = new LinkedHashMap<Api<?>, Object>();

        public Builder(Context context) {
            this.context = context;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apis.put(api, options);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * A client with no API is built here, and its connect() always succeeds, while Play
         * services' build() throws IllegalArgumentException when addApi() was never called.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks, failedListeners, apis);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Map<Api<?>, Object> apis;
    private volatile boolean connected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks, List<OnConnectionFailedListener> failedListeners,
                            Map<Api<?>, Object> apis) {
        this.context = context;
        this.callbacks = new ArrayList<ConnectionCallbacks>(callbacks);
        this.failedListeners = new ArrayList<OnConnectionFailedListener>(failedListeners);
        this.apis = new LinkedHashMap<Api<?>, Object>(apis);
    }

    /**
     * Each call here connects every API again and reports anew, even when already connected, while
     * Play services ignore connect() on a client that is connected or connecting.
     */
    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean reached = true;
                for (Map.Entry<Api<?>, Object> api : apis.entrySet()) {
                    reached &= connect(api.getKey(), api.getValue());
                }
                if (reached) {
                    connected = true;
                    for (ConnectionCallbacks callback : callbacks) {
                        callback.onConnected(null);
                    }
                } else {
                    disconnect();
                    // Every failure is reported here as NETWORK_ERROR whatever the cause, while
                    // Play services report the failing service's own code.
                    ConnectionResult result = new ConnectionResult(ConnectionResult.NETWORK_ERROR);
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private <O> boolean connect(Api<O> api, Object options) {
        return api.connect(context, this, (O) options);
    }

    public void disconnect() {
        connected = false;
        for (Api<?> api : apis.keySet()) {
            api.disconnect(this);
        }
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callback) {
        callbacks.remove(callback);
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.remove(listener);
    }

    public boolean isConnected() {
        return connected;
    }
}
