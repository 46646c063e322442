package com.altarel.IMP.device.cloud;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the id of the asset an upload made from the server's reply to the upload's commit (the
 * media item's JSON).
 */
public final class AssetIdParser {
    private AssetIdParser() {}

    /** Null when there is no reply, it is not JSON, or it names no id. */
    public static String extractAssetId(String response) {
        if (response == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(response);
            String id = json.optString("id", null);
            return id == null || id.isEmpty() ? null : id;
        } catch (JSONException e) {
            return null;
        }
    }
}
