// Stand-in for Google Play services' com.google.android.gms.cast.Cast. A client connects to a
// receiver whose route a media-route provider published (CastReceiverDevice plays the receiver);
// the calls of a client that is not connected answer as Play services do (a failed status, or
// IllegalStateException).
package com.google.android.gms.cast;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

/**
 * Reaches no Cast device over the network. A client connects only to a CastReceiverDevice kept for
 * a media route already published on this device whose extras carry the same device id. Every
 * CastApi call acts on that in-process receiver and answers at once.
 */
public final class Cast {
    public static final Api<CastOptions> API = new Api<CastOptions>("Cast.API") {
        @Override
        protected boolean connect(Context context, GoogleApiClient client, CastOptions options) {
            return CastReceiverDevice.connect(context, client, options.castDevice) != null;
        }

        @Override
        protected void disconnect(GoogleApiClient client) {
            CastReceiverDevice.disconnect(client);
        }
    };

    public static final CastApi CastApi = new CastApi.CastApiImpl();

    private Cast() {
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends Result {
        String getSessionId();
    }

    public abstract static class Listener {
        public void onApplicationStatusChanged() {
        }

        public void onApplicationDisconnected(int statusCode) {
        }

        public void onVolumeChanged() {
        }
    }

    public static final class CastOptions {
        final CastDevice castDevice;
        /**
         * The Listener given in CastOptions is stored, but no code here calls it, so volume and
         * application changes never reach it as they do under Play services.
         */
        final Listener castListener;

        private CastOptions(Builder builder) {
            castDevice = builder.castDevice;
            castListener = builder.castListener;
        }

        public static Builder builder(CastDevice castDevice, Listener castListener) {
            return new Builder(castDevice, castListener);
        }

        public static final class Builder {
            final CastDevice castDevice;
            final Listener castListener;

            private Builder(CastDevice castDevice, Listener castListener) {
                this.castDevice = castDevice;
                this.castListener = castListener;
            }

            public CastOptions build() {
                return new CastOptions(this);
            }
        }
    }

    public interface CastApi {
        PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, boolean relaunchIfRunning);

        PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client, String applicationId, String sessionId);

        PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message);

        void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException;

        void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException;

        void setVolume(GoogleApiClient client, double volume) throws IOException;

        double getVolume(GoogleApiClient client);

        final class CastApiImpl implements CastApi {
            private static CastReceiverDevice.Connection checkConnected(GoogleApiClient client) {
                CastReceiverDevice.Connection connection = CastReceiverDevice.of(client);
                if (connection == null) {
                    throw new IllegalStateException("GoogleApiClient is not connected yet.");
                }
                return connection;
            }

            private static PendingResult<ApplicationConnectionResult> connectionResult(final Status status, final String sessionId) {
                return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
                    @Override
                    public String getSessionId() {
                        return sessionId;
                    }

                    @Override
                    public Status getStatus() {
                        return status;
                    }
                });
            }

            private static Status notConnected() {
                return new Status(Status.API_NOT_CONNECTED, "GoogleApiClient is not connected");
            }

            @Override
            public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, boolean relaunchIfRunning) {
                CastReceiverDevice.Connection connection = CastReceiverDevice.of(client);
                if (connection == null) {
                    return connectionResult(notConnected(), null);
                }
                return connectionResult(new Status(Status.SUCCESS), connection.receiver.launch(applicationId, relaunchIfRunning));
            }

            @Override
            public PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client, String applicationId, String sessionId) {
                CastReceiverDevice.Connection connection = CastReceiverDevice.of(client);
                if (connection == null) {
                    return connectionResult(notConnected(), null);
                }
                String running = connection.receiver.join(applicationId, sessionId);
                return connectionResult(running != null ? new Status(Status.SUCCESS)
                        : new Status(Status.APPLICATION_NOT_RUNNING, "The application is not running"), running);
            }

            @Override
            public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
                CastReceiverDevice.Connection connection = CastReceiverDevice.of(client);
                if (connection == null) {
                    return new PendingResult<Status>(notConnected());
                }
                connection.receiver.onMessage(connection, namespace, message);
                return new PendingResult<Status>(new Status(Status.SUCCESS));
            }

            @Override
            public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException {
                checkConnected(client).callbacks.put(namespace, callbacks);
            }

            @Override
            public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
                checkConnected(client).callbacks.remove(namespace);
            }

            @Override
            public void setVolume(GoogleApiClient client, double volume) throws IOException {
                // The value is stored on the receiver exactly as given and is read back by
                // getVolume.
                checkConnected(client).receiver.volume = volume;
            }

            @Override
            public double getVolume(GoogleApiClient client) {
                return checkConnected(client).receiver.volume;
            }
        }
    }
}
