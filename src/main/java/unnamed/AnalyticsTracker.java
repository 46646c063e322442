package unnamed;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The analytics client of the older layer (one per token): tracks named events with their
 * properties under the user's distinct id and keeps profile updates, handing both to the tracker
 * that queues and sends them.
 */
public class AnalyticsTracker
{
    private static final Map<String, AnalyticsTracker> instances = new HashMap<String, AnalyticsTracker>();

    final String token;
    String distinctId;
    PeopleUpdates peopleUpdates;
    final Messenger messenger;
    private final MixpanelTracker tracker;
    private final PeopleApiImpl people;

    /**
     * Hands profile messages to the tracker.
     */
    final class Messenger
    {
        void send(JSONObject message)
        {
            tracker.sendPeopleUpdate(message);
        }
    }

    private AnalyticsTracker(Context context, String token)
    {
        this.token = token;
        this.tracker = MixpanelTracker.getInstance(context);
        this.messenger = new Messenger();
        this.people = new PeopleApiImpl(this);
    }

    public static AnalyticsTracker create(Context context, String token)
    {
        synchronized (instances)
        {
            AnalyticsTracker instance = instances.get(token);
            if (instance == null)
            {
                instance = new AnalyticsTracker(context, token);
                instances.put(token, instance);
            }
            return instance;
        }
    }

    /**
     * How long tracked events wait before they are sent.
     */
    public static void setSessionTimeout(Context context, long milliseconds)
    {
        MixpanelTracker.getInstance(context).setFlushInterval(milliseconds);
    }

    /**
     * Tracks the event with its properties (which may be null).
     */
    public void track(String eventName, JSONObject properties)
    {
        try
        {
            JSONObject all = new JSONObject();
            all.put("token", token);
            all.put("time", System.currentTimeMillis() / 1000);
            if (distinctId != null)
            {
                all.put("distinct_id", distinctId);
            }
            if (properties != null)
            {
                for (Iterator<String> keys = properties.keys(); keys.hasNext();)
                {
                    String key = keys.next();
                    all.put(key, properties.get(key));
                }
            }
            JSONObject message = new JSONObject();
            message.put("event", eventName);
            message.put("properties", all);
            tracker.track(message);
        }
        catch (JSONException e)
        {
            Log.e("MixpanelAPI", "Exception tracking event " + eventName, e);
        }
    }

    /**
     * Events and profile updates from now on are the given user's; kept profile updates go out.
     */
    public void identify(String id)
    {
        distinctId = id;
        flushUpdates();
    }

    public PeopleApi getPeople()
    {
        return people;
    }

    /**
     * Forgets the user and drops what was not sent.
     */
    public void reset()
    {
        distinctId = null;
        peopleUpdates = null;
        tracker.clear();
    }

    public void flush()
    {
        tracker.flush();
    }

    /**
     * Sends the kept profile updates once the user is identified.
     */
    void flushUpdates()
    {
        if (distinctId == null || peopleUpdates == null)
        {
            return;
        }
        try
        {
            for (JSONObject message : peopleUpdates.toMessages(people))
            {
                messenger.send(message);
            }
            peopleUpdates = null;
        }
        catch (JSONException e)
        {
            Log.e("MixpanelAPI", "Exception sending kept profile updates", e);
        }
    }
}
