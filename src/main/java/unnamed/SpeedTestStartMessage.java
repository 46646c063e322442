package unnamed;

import com.altarel.util.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Speed test start message
 */
public class SpeedTestStartMessage {

    private URL deviceUrl;
    private URL cloudUrl;
    private String language;

    public SpeedTestStartMessage(URL deviceUrl, URL cloudUrl, String language) {
        this.deviceUrl = deviceUrl;
        this.cloudUrl = cloudUrl;
        this.language = language;
    }

    /**
     * The enum and URL are stored as objects and written as their string forms when the JSON is
     * serialized.
     */
    private JSONObject buildUrlEntry(URL url, SpeedTestUrlType type) throws JSONException {
        JSONObject entry = new JSONObject();

        entry.put("type", type);
        entry.put("url", url);

        return entry;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject msgObject = new JSONObject();
        JSONArray urlsArray = new JSONArray();
        JSONObject entry;

        // Example: a device URL with no cloud URL gives a urls array with one DEVICE entry. With
        // both URLs null, urls is an empty array.
        if (this.deviceUrl != null) {
            entry = buildUrlEntry(this.deviceUrl, SpeedTestUrlType.DEVICE);
            urlsArray.put(entry);
        }
        if (this.cloudUrl != null) {
            entry = buildUrlEntry(this.cloudUrl, SpeedTestUrlType.CLOUD);
            urlsArray.put(entry);
        }

        msgObject.put("type", "SPEED_TEST_START");
        msgObject.put("urls", urlsArray);
        // JSONObject.put with a null value removes the key, so a null language leaves lang out of
        // the message.
        msgObject.put("lang", this.language);

        return msgObject;
    }

}
