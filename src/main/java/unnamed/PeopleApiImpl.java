/*
 * Sends profile updates for the tracker's user. Each call checks distinctId: when it is null, the
 * change is queued in the tracker's peopleUpdates, which is created on first use; otherwise a
 * message is built and handed to the messenger. Every JSONException is logged and swallowed, so
 * callers never see a failure.
 */
package unnamed;

import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class PeopleApiImpl implements PeopleApi {
    PeopleApiImpl(AnalyticsTracker analytics) {
        this.analytics = analytics;
    }

    /**
     * Wraps properties under the action key, such as "$set" or "$add", and adds the tracker's
     * token, distinctId and the current time in milliseconds.
     */
    public JSONObject buildMessage(String action, JSONObject properties) throws JSONException {
        JSONObject message = new JSONObject();
        message.put(action, properties);
        message.put("$token", this.analytics.token);
        message.put("$distinct_id", this.analytics.distinctId);
        message.put("$time", System.currentTimeMillis());
        return message;
    }

    @Override
    public void appendProperty(String name, Object value) {
        // Wraps the single name and value in an object and sends it through the same queue-or-send
        // path as sendAppend.
        try {
            JSONObject properties = new JSONObject();
            properties.put(name, value);
            this.sendAppend(properties);
        } catch (JSONException e) {
            Log.e("MixpanelAPI", "Exception appending a property", e);
        }

    }

    @Override
    public void increment(Map<String, ? extends Number> properties) {
        // The map is converted before the try block, so only message building is covered by the
        // catch.
        JSONObject json = new JSONObject(properties);

        try {
            // With no distinctId yet, increments are queued and not sent. The map itself, not the
            // JSON copy, goes to the queue.
            if (this.analytics.distinctId == null) {
                if (this.analytics.peopleUpdates == null) {
                    this.analytics.peopleUpdates = new PeopleUpdates();
                }

                this.analytics.peopleUpdates.increment(properties);
            } else {
                JSONObject message = this.buildMessage("$add", json);
                this.analytics.messenger.send(message);
            }
        } catch (JSONException e) {
            Log.e("MixpanelAPI", "Exception incrementing properties", e);
        }

    }

    @Override
    public void setProperties(JSONObject properties) {
        try {
            if (this.analytics.distinctId == null) {
                if (this.analytics.peopleUpdates == null) {
                    this.analytics.peopleUpdates = new PeopleUpdates();
                }

                this.analytics.peopleUpdates.setProperties(properties);
                // Only this path flushes right after queuing; queued increments and appends wait
                // for a later flush.
                this.analytics.flushUpdates();
            } else {
                JSONObject message = this.buildMessage("$set", properties);
                this.analytics.messenger.send(message);
            }
        } catch (JSONException e) {
            Log.e("MixpanelAPI", "Exception setting people properties");
        }

    }

    /**
     * Queues the append while distinctId is null, and otherwise sends it at once as an "$append"
     * message.
     */
    void sendAppend(JSONObject properties) {
        try {
            if (this.analytics.distinctId == null) {
                if (this.analytics.peopleUpdates == null) {
                    this.analytics.peopleUpdates = new PeopleUpdates();
                }

                this.analytics.peopleUpdates.appendProperties(properties);
            } else {
                JSONObject message = this.buildMessage("$append", properties);
                this.analytics.messenger.send(message);
            }
        } catch (JSONException e) {
            Log.e("MixpanelAPI", "Can't create append message", e);
        }

    }

    final AnalyticsTracker analytics;
}
