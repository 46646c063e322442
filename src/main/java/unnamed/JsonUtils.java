package unnamed;

import org.json.JSONObject;

/** JSON reading helpers of the older library code. */
public final class JsonUtils {

    private JsonUtils() {
    }

    /** The string at key, or null when the key is absent or JSON null. */
    public static String getStringOrNull(JSONObject object, String key) {
        if (object == null || !object.has(key) || object.isNull(key)) {
            return null;
        }
        return object.optString(key, null);
    }
}
