package com.altarel.IMP.device.cloud;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Someone an item is shared with: an email or phone address, its kind, and the cloud user id
 * when known.
 */
public class ShareRecipient {

    private final String address;
    private final String type;
    private final String userId;

    public ShareRecipient(String address, String type, String userId) {
        this.address = address;
        this.type = type;
        this.userId = userId;
    }

    public String getAddress() {
        return address;
    }

    public String getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("email", address);
        if (type != null) {
            json.put("type", type);
        }
        if (userId != null) {
            json.put("user_id", userId);
        }
        return json;
    }
}
