/*
 * Parses the speed test done message, then keeps one SpeedTestResult per entry of its results
 * array, in order, each built with this message.
 */
package unnamed;

import com.altarel.IMP.chromecast.speedtest.SpeedTestDoneMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The receiver's speed test done message, with the result of each tested server kept.
 */
public class CastStatusInfo extends SpeedTestDoneMessage {
    private final List<unnamed.SpeedTestResult> results = new ArrayList<unnamed.SpeedTestResult>();

    public CastStatusInfo(JSONObject message) throws JSONException {
        super(message);
        // getJSONArray throws when results is missing, failing construction.
        JSONArray list = message.getJSONArray("results");
        for (int i = 0; i < list.length(); i++) {
            results.add(new unnamed.SpeedTestResult(this, list.getJSONObject(i)));
        }
    }
}
