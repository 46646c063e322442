/*
 * Checks that a speed-test completion message is well formed. Each entry of the "results" array
 * goes through SpeedTestResult, whose JSON getters throw JSONException when a required key is
 * missing or has the wrong type, so a malformed message fails during construction.
 */
package com.altarel.IMP.chromecast.speedtest;

import unnamed.DeviceType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A speed test message representing the end of the test.
 */
public class SpeedTestDoneMessage {

    /**
     * Global speed test result
     */
    public enum Reason {
        FINISHED,
        ABORTED,
        TIMEOUT,
        ERROR
    }

    /**
     * Test result for each server
     */
    public final class SpeedTestResult {
        public SpeedTestResult(JSONObject object) throws JSONException {
            // trigger an error if missing
            if (object.has("error")) {
                // An error entry must carry "error" and "reason". Its "url" and "type" are never
                // read.
                object.getString("error");
                // Reason.valueOf throws IllegalArgumentException for a name that is not one of the
                // four constants. DeviceType.valueOf below does the same for its own constants.
                Reason.valueOf(object.getString("reason"));
            } else {
                Reason.valueOf(object.getString("reason"));
                object.getString("url");
                DeviceType.valueOf(object.getString("type"));
                // "latency" and "bandwith" are optional and are type-checked only when present.
                if (object.has("latency")) {
                    object.getInt("latency");
                }
                if (object.has("bandwith")) {
                    object.getInt("bandwith");
                }
            }
        }
    }

    public SpeedTestDoneMessage(JSONObject message) throws JSONException {
        List<SpeedTestResult> results = new ArrayList<SpeedTestResult>();
        JSONArray resultsList = message.getJSONArray("results");
        for (int i = 0; i < resultsList.length(); i++) {
            results.add(new SpeedTestResult(resultsList.getJSONObject(i)));
        }
    }
}
