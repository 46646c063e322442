package com.altarel.IMP.device.cloud;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the devices registered on the signed-in account; fetch() gives them as a JSON array text.
 */
public class DeviceListFetcher {

    public String fetch() {
        ExternalLinkRequest client = new ExternalLinkRequest(CloudEnvironment.getInstance().getApiHost(), "/v1", 8);
        String answer = client.fetchText(HttpClientBase.RequestType.GET_DEVICES, null, null);
        if (answer == null || client.getLastStatusCode() != 200) {
            return "[]";
        }
        try {
            JSONObject json = new JSONObject(answer);
            return json.has("results") ? json.getJSONArray("results").toString() : "[]";
        } catch (JSONException e) {
            return answer.trim().startsWith("[") ? answer : "[]";
        }
    }
}
