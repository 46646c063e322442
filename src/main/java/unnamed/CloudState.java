package unnamed;

/**
 * Lazily created shared instance, used as the owner of every StorageInfo and DeviceInfo2 built by
 * the factories.
 */
public class CloudState {
    
    /**
     * The same four keys that CloudServiceClient.parseStorageInfo reads.
     */
    public static String[] storageKeys = {
        "mod_date",
        "used_storage",
        "allocated_storage",
        "devices_mod_date"};

    public static CloudState instance = null;
    public static CloudState getInstance() {
        if(instance == null) {
            instance = new CloudState();
        }
        return instance;
    }

    public static DeviceInfo2 createUserInfo() {
        return new DeviceInfo2(getInstance());
    }

    public static StorageInfo createStorageInfo() {
        return new StorageInfo(getInstance());
    }

    /**
     * Copies the listed numbers of a media_info/status answer into values. Keys the answer lacks
     * are left as they were; an answer that is not JSON changes nothing.
     */
    public static void putMediaInfoStatus(android.content.ContentValues values, String answer, String[] keys) {
        if (values == null || answer == null) {
            return;
        }
        try {
            org.json.JSONObject json = new org.json.JSONObject(answer);
            for (String key : keys) {
                if (json.has(key)) {
                    values.put(key, Long.valueOf(json.getLong(key)));
                }
            }
        } catch (org.json.JSONException e) {
            AppLog.warning("RP-CloudDevice", "media info status is not JSON: " + answer);
        }
    }

    /**
     * The query of a media_info listing, with its leading '?': "?since=0&status=active&start=0&count=100".
     * A negative start or count and a null status are left out.
     */
    public static String buildQueryString(CloudQuery query) {
        StringBuilder sb = new StringBuilder("?since=").append(query.since);
        if (query.status != null) {
            sb.append("&status=").append(query.status);
        }
        if (query.start >= 0) {
            sb.append("&start=").append(query.start);
        }
        if (query.count >= 0) {
            sb.append("&count=").append(query.count);
        }
        return sb.toString();
    }
}
