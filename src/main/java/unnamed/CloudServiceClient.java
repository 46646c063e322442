/*
 * Talks to the configured cloud server through two CloudDevice2 clients, one for status calls and
 * one for user and device calls, and keeps the last parsed storage figures. getDevicesModDate
 * fetches the media info status, passes it through parseStorageInfo into the cached StorageInfo,
 * and returns that object's devices modification date.
 */
package unnamed;

import com.altarel.IMP.device.cloud.HttpClientBase;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class CloudServiceClient extends DefaultHttpClient {

    public boolean enabled = false;
    
    ServerObject config = null;
    DeviceInfo2 userInfo = null;
    StorageInfo storageInfo = null;
    private CloudDevice2 eventsClient = null;
    private CloudDevice2 usersClient = null;

    CloudServiceClient() {
        super();
        // The events and users roles are served by the configured cloud server.
        String externalUrl = com.altarel.IMP.device.cloud.CloudEnvironment.getInstance().getServerUrl();
        String usersUrl = com.altarel.IMP.device.cloud.CloudEnvironment.getInstance().getServerUrl();
        // Both clients use the path "/v1" and the value 8; only the events client gets its
        // timeouts set, to 30000.
        eventsClient = new CloudDevice2(externalUrl, "/v1", 8);
        eventsClient.setTimeouts(30000);
        usersClient = new CloudDevice2(usersUrl, "/v1", 8);
    }

    public static void fillUserInfo(DeviceInfo2 user) {
        user.deviceName = DeviceInfo.getBluetoothName();
        // The account id is filled from DeviceInfo.getUserAgent.
        user.accountId = DeviceInfo.getUserAgent();
        user.deviceId = DeviceInfo.getDeviceId();
    }

    public long getDevicesModDate() {
        String storageInfoJson = eventsClient.performCloudRequest(HttpClientBase.RequestType.MEDIA_INFO_STATUS, null, null);
        parseStorageInfo(storageInfoJson);
        // Returns 0 when parsing failed and cleared the cache.
        return (storageInfo != null) ? storageInfo.devicesModDate : 0;
    }

    public StorageInfo parseStorageInfo(String json) {
        // Created on first use, so the cached fields build up across calls.
        if(storageInfo == null) {
            storageInfo = CloudState.createStorageInfo();
        }
        try {
            // A null answer returns the cache unchanged; an answer that does not start with "{" is
            // skipped in the same way.
            if(null == json) return storageInfo;
            if(json.startsWith("{")) {
                JSONObject obj = new JSONObject(json);
                // Keys absent from the answer keep their previous values: {"mod_date":5} changes
                // only modDate.
                if(obj.has("devices_mod_date")) storageInfo.devicesModDate = obj.getLong("devices_mod_date");
                if(obj.has("mod_date")) storageInfo.modDate = obj.getLong("mod_date");
                if(obj.has("allocated_storage")) storageInfo.allocatedStorage = obj.getLong("allocated_storage");
                if(obj.has("used_storage")) storageInfo.usedStorage = obj.getLong("used_storage");
            }
        } catch (Exception e) {
            // Any failure, such as a value that is not a number, drops the cache, so the next call
            // starts from a fresh StorageInfo whose fields are all 0.
            storageInfo = null;
        }
        return storageInfo;
    }
    
    public void postUserData(String path, String oldJsonData) {
        usersClient.deleteCollection(path, oldJsonData);
    }

    public String getDevices() {
        // Returns the users client's response text as it is; nothing is parsed here.
        return usersClient.performCloudRequest(HttpClientBase.RequestType.GET_DEVICES, null, null);
    }
}
