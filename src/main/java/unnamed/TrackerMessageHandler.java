package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.altarel.IMP.configuration.AppSettings;

import org.json.JSONObject;

/**
 * The analytics worker: on its own thread it queues tracked events and profile updates in the
 * persistence, and sends them in batches (every flush interval, at 40 queued, or on request).
 * The service address comes from the "analytics.host" setting, which points at this machine by
 * default.
 */
class TrackerMessageHandler extends Handler
{
    static final String DEFAULT_HOST = "http://127.0.0.1:8089";

    private final MixpanelTracker tracker;
    private Persistence persistence;
    private MixpanelSender sender;
    private long flushInterval = 60000L;

    TrackerMessageHandler(MixpanelTracker tracker)
    {
        super(startThread());
        this.tracker = tracker;
    }

    private static android.os.Looper startThread()
    {
        HandlerThread thread = new HandlerThread("analytics", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        return thread.getLooper();
    }

    private Persistence persistence()
    {
        if (persistence == null)
        {
            persistence = tracker.createPersistence(tracker.context);
        }
        return persistence;
    }

    private MixpanelSender sender()
    {
        if (sender == null)
        {
            String host = AppSettings.getString("analytics.host", DEFAULT_HOST);
            sender = tracker.createPreferences(host, null);
        }
        return sender;
    }

    @Override
    public void handleMessage(Message msg)
    {
        int count = 0;
        if (msg.what == MixpanelTracker.TRACK_MESSAGE)
        {
            count = persistence().addJSON((JSONObject) msg.obj, Persistence.EVENTS);
        }
        else if (msg.what == MixpanelTracker.PEOPLE_MESSAGE)
        {
            count = persistence().addJSON((JSONObject) msg.obj, Persistence.PEOPLE);
        }
        else if (msg.what == MixpanelTracker.FLUSH_MESSAGE)
        {
            sendAll();
        }
        else if (msg.what == MixpanelTracker.TIMEOUT_MESSAGE)
        {
            flushInterval = (Long) msg.obj;
        }
        else if (msg.what == MixpanelTracker.CLEAR_MESSAGE)
        {
            persistence().deleteAll();
        }
        if (count >= 40)
        {
            sendAll();
        }
        else if (count > 0 && !hasMessages(MixpanelTracker.FLUSH_MESSAGE))
        {
            sendEmptyMessageDelayed(MixpanelTracker.FLUSH_MESSAGE, flushInterval);
        }
    }

    /**
     * Sends the queued batches; a batch is removed when the service took it, kept when it may be
     * retried, and dropped when it never will be.
     */
    private void sendAll()
    {
        send(Persistence.EVENTS, "/track?ip=1");
        send(Persistence.PEOPLE, "/engage");
    }

    private void send(String table, String endpoint)
    {
        String[] batch;
        while ((batch = persistence().generateDataString(table)) != null)
        {
            OperationResult result = sender().sendMessage(batch[1], endpoint);
            if (result == OperationResult.FAILED_RECOVERABLE)
            {
                if (!hasMessages(MixpanelTracker.FLUSH_MESSAGE))
                {
                    sendEmptyMessageDelayed(MixpanelTracker.FLUSH_MESSAGE, flushInterval);
                }
                return;
            }
            persistence().cleanupEvents(batch[0], table);
        }
    }
}
