package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Profile updates made before the user is identified, kept until there is a distinct id to send
 * them under: properties to set, counters to add to, and values to append.
 */
class PeopleUpdates
{
    private final JSONObject set = new JSONObject();
    private final JSONObject add = new JSONObject();
    private final List<JSONObject> appends = new ArrayList<JSONObject>();

    void setProperties(JSONObject properties) throws JSONException
    {
        for (Iterator<String> keys = properties.keys(); keys.hasNext();)
        {
            String key = keys.next();
            set.put(key, properties.get(key));
        }
    }

    void increment(Map<String, ? extends Number> properties) throws JSONException
    {
        for (Map.Entry<String, ? extends Number> entry : properties.entrySet())
        {
            double current = add.optDouble(entry.getKey(), 0.0);
            add.put(entry.getKey(), current + entry.getValue().doubleValue());
        }
    }

    void appendProperties(JSONObject properties)
    {
        appends.add(properties);
    }

    /**
     * The messages for the kept updates, built by the people API (which adds the ids).
     */
    List<JSONObject> toMessages(PeopleApiImpl people) throws JSONException
    {
        List<JSONObject> messages = new ArrayList<JSONObject>();
        if (set.length() > 0)
        {
            messages.add(people.buildMessage("$set", set));
        }
        if (add.length() > 0)
        {
            messages.add(people.buildMessage("$add", add));
        }
        for (JSONObject append : appends)
        {
            messages.add(people.buildMessage("$append", append));
        }
        return messages;
    }
}
