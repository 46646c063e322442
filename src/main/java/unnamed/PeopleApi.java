/*
 * Profile update calls for appending a value, adding to numeric properties, and setting
 * properties.
 */
package unnamed;

import java.util.Map;

import org.json.JSONObject;

public interface PeopleApi {
    void appendProperty(String name, Object value);

    void increment(Map<String, ? extends Number> properties);

    void setProperties(JSONObject properties);
}
