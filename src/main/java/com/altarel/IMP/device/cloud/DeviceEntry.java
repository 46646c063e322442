package com.altarel.IMP.device.cloud;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One device registered on the cloud account, as the device list returns it.
 */
public class DeviceEntry {

    private final String id;
    private final String name;
    private final int type;
    private final int status;

    /** Throws when the entry has no id. */
    public DeviceEntry(JSONObject json) throws JSONException {
        this.id = json.getString("id");
        this.name = json.optString("name", id);
        this.type = json.optInt("type", 0);
        this.status = json.optInt("status", 1);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }
}
