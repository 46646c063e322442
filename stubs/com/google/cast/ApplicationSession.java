// Stand-in for the old Cast SDK's com.google.cast.ApplicationSession. A session starts a receiver
// application on a Cast device; none can be reached here, so starting fails with a network
// SessionError, reported on the main thread as the SDK does.
package com.google.cast;

import android.os.Handler;
import android.os.Looper;


public class ApplicationSession {
    public interface Listener {
        void onSessionStarted(ApplicationMetadata metadata);

        void onSessionStartFailed(SessionError error);

        void onSessionEnded(SessionError error);
    }

    private final CastContext castContext;
    private final CastDevice device;
    private int applicationOptions;
    private Listener listener;
    private ApplicationChannel channel;

    public ApplicationSession(CastContext castContext, CastDevice device) {
        this.castContext = castContext;
        this.device = device;
    }

    public void setApplicationOptions(int options) {
        this.applicationOptions = options;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public ApplicationChannel getChannel() {
        return channel;
    }

    public void startSession(String applicationId) {
        final Listener current = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (current != null) {
                    current.onSessionStartFailed(new SessionError(SessionError.CATEGORY_NETWORK, SessionError.FAILED));
                }
            }
        });
    }

    public void endSession() {
        channel = null;
        if (listener != null) {
            listener.onSessionEnded(null);
        }
    }
}
