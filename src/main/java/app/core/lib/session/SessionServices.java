package app.core.lib.session;

import com.altarel.util.NotificationCenter;

/**
 * The services that live as long as a cloud session (started after sign-in, stopped at sign-out).
 * Others learn of it through "cloud.session.did.start" and "cloud.session.did.stop".
 */
public final class SessionServices {

    private static SessionServices instance;
    private boolean running;

    private SessionServices() {
    }

    public static synchronized SessionServices getInstance() {
        if (instance == null) {
            instance = new SessionServices();
        }
        return instance;
    }

    public synchronized void start() {
        if (!running) {
            running = true;
            NotificationCenter.getInstance().postNotification("cloud.session.did.start", null, this);
        }
    }

    public synchronized void stop() {
        if (running) {
            running = false;
            NotificationCenter.getInstance().postNotification("cloud.session.did.stop", null, this);
        }
    }

    public synchronized boolean isRunning() {
        return running;
    }
}
