package com.altarel.IMP.device.cloud.externalstorage;

import com.altarel.IMP.device.cloud.ExternalLinkRequest;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's external storages: whether this phone's uploads skip the external storage
 * processing (the storage flag), and the list of linked storages.
 */
public class ExternalStorageFlagRequest extends ExternalLinkRequest {

    public ExternalStorageFlagRequest(String host, String path, int type) {
        super(host, path, type);
    }

    /** Sets the storage flag of a device of the account. */
    public HttpResponse updateFlag(String deviceId, boolean skipProcessing) {
        try {
            JSONObject body = new JSONObject();
            body.put("skip_external_processing", skipProcessing);
            return request("PUT", "/users/me/devices/" + deviceId, null, body);
        } catch (JSONException e) {
            setLastError(e);
            return null;
        }
    }

    /** The account's external storages ({"external_storage": [...]}). */
    public HttpResponse fetchStorages(String countryCode) {
        return request("GET", "/users/me/external_storage", countryCode != null ? "?country=" + countryCode : null, null);
    }
}
