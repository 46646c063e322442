// Stand-in for Google Play services' com.google.android.gms.cast.Cast. No receiver can be reached
// here: a client never connects, so the calls answer as Play services do for a client that is not
// connected (a failed status, or IllegalStateException).
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public final class Cast {
    public static final Api<CastOptions> API = new Api<CastOptions>("Cast.API");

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
            private static void checkConnected(GoogleApiClient client) {
                if (client == null || !client.isConnected()) {
                    throw new IllegalStateException("GoogleApiClient is not connected yet.");
                }
            }

            private static PendingResult<ApplicationConnectionResult> notConnected() {
                final Status status = new Status(Status.API_NOT_CONNECTED, "GoogleApiClient is not connected");
                return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
                    @Override
                    public String getSessionId() {
                        return null;
                    }

                    @Override
                    public Status getStatus() {
                        return status;
                    }
                });
            }

            @Override
            public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, boolean relaunchIfRunning) {
                return notConnected();
            }

            @Override
            public PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client, String applicationId, String sessionId) {
                return notConnected();
            }

            @Override
            public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
                return new PendingResult<Status>(new Status(Status.API_NOT_CONNECTED, "GoogleApiClient is not connected"));
            }

            @Override
            public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException {
                checkConnected(client);
            }

            @Override
            public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
                checkConnected(client);
            }

            @Override
            public void setVolume(GoogleApiClient client, double volume) throws IOException {
                checkConnected(client);
            }

            @Override
            public double getVolume(GoogleApiClient client) {
                checkConnected(client);
                return 0.0;
            }
        }
    }
}
