/*
 * Keeps one tracker per application context and turns each public call into an android Message,
 * with a type code in what and, where needed, a payload in obj, handed to the
 * TrackerMessageHandler built in the constructor. The public calls return once the message is
 * queued; the handler does the work.
 */
package unnamed;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

class MixpanelTracker {

    final Context context;
    private final AtomicBoolean loggingEnabled;
    /**
     * Guarded by synchronizing on the map itself in getInstance.
     */
    private static final Map<Context, MixpanelTracker> INSTANCES = new HashMap<Context, MixpanelTracker>();
    /**
     * Type codes the public methods write to Message.what.
     */
    static int PEOPLE_MESSAGE = 0;
    static int TRACK_MESSAGE = 1;
    static int FLUSH_MESSAGE = 2;
    static int TIMEOUT_MESSAGE = 4;
    static int INSTALL_MESSAGE = 5;
    static int REGISTER_MESSAGE = 6;
    static int CLEAR_MESSAGE = 7;
    private final TrackerMessageHandler messageHandler;

    MixpanelTracker(Context context) {
        this.context = context;
        loggingEnabled = new AtomicBoolean(false);
        messageHandler = new TrackerMessageHandler(this);
    }

    /**
     * Keyed by application context, so components of one app share a tracker; lookup and creation
     * run under one lock so concurrent callers cannot create two.
     */
    public static MixpanelTracker getInstance(Context messageContext) {
        synchronized (INSTANCES) {
            Context appContext = messageContext.getApplicationContext();
            MixpanelTracker instance;
            if (!INSTANCES.containsKey(appContext)) {
                instance = new MixpanelTracker(appContext);
                INSTANCES.put(appContext, instance);
            } else {
                instance = INSTANCES.get(appContext);
            }
            return instance;
        }
    }

    private void log(String message) {
        if (!loggingEnabled.get()) {
            return;
        }

        Log.i("MixpanelAPI", message + " (Thread " + Thread.currentThread().getId() + ")");
    }

    /**
     * Protected factory; a subclass can override it, as with createPersistence.
     */
    protected MixpanelSender createPreferences(String trackEventsEndpointUrl, String peopleEndpointUrl) {
        return new MixpanelSender(trackEventsEndpointUrl, peopleEndpointUrl);
    }

    /**
     * Queues a flush request on the message handler.
     */
    public void flush() {
        // Message.obtain takes a message from the platform pool rather than allocating one.
        Message m = Message.obtain();
        m.what = FLUSH_MESSAGE;

        messageHandler.sendMessage(m);
    }

    /**
     * Drops the messages not sent yet.
     */
    public void clear() {
        Message m = Message.obtain();
        m.what = CLEAR_MESSAGE;
        messageHandler.sendMessage(m);
    }

    public void setFlushInterval(long milliseconds) {
        Message m = Message.obtain();
        m.what = TIMEOUT_MESSAGE;
        // The interval travels boxed as a Long in obj.
        m.obj = new Long(milliseconds);

        messageHandler.sendMessage(m);
    }

    /**
     * Track an event.
     */
    public void track(JSONObject message) {
        Message m = Message.obtain();
        m.what = TRACK_MESSAGE;
        m.obj = message;

        messageHandler.sendMessage(m);
    }

    protected Persistence createPersistence(Context context) {
        return new Persistence(context);
    }

    /**
     * Queues a People profile update on the message handler.
     */
    public void sendPeopleUpdate(JSONObject properties) {
        Message m = Message.obtain();
        m.what = PEOPLE_MESSAGE;
        m.obj = properties;

        messageHandler.sendMessage(m);
    }
}
