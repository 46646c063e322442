package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses one speed test result from receiver JSON. With an error key, it keeps only the message
 * and the status. Otherwise it reads status, url and url type, plus latency and bandwidth when
 * present; both stay 0 when absent.
 */
public class SpeedTestResult {

    final CastStatusInfo owner;

    private SpeedTestStatus status;
    private String errorMessage;
    private String url;
    private SpeedTestUrlType type;
    private int latency;
    private int bandwidth;

    public SpeedTestResult(CastStatusInfo owner, JSONObject json) throws JSONException {
        this.owner = owner;
        if (json.has("error")) {
            this.errorMessage = json.getString("error");
            // reason must exactly match a SpeedTestStatus name, or valueOf throws
            // IllegalArgumentException. For example, "TIMEOUT" parses but "timeout" does not.
            this.status = SpeedTestStatus.valueOf(json.getString("reason"));
        } else {
            this.status = SpeedTestStatus.valueOf(json.getString("reason"));
            this.url = json.getString("url");
            this.type = SpeedTestUrlType.valueOf(json.getString("type"));
            if (json.has("latency")) {
                this.latency = json.getInt("latency");
            }
            // The key read here is spelled bandwith.
            if (json.has("bandwith")) {
                this.bandwidth = json.getInt("bandwith");
            }
        }
    }

}
