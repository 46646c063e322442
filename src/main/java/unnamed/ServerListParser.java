/*
 * Parses one server object from the cloud into records for the servers table, making one record
 * per network interface the server lists. Every record shares the object's name, id, mod_date and
 * server type, and the records differ only in ip and port.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerListParser extends JsonDbParser {

    public ServerListParser(Context aContext) {
        super(aContext);
    }

    /// Parse JSON object: one server record per "address:port" entry of "interfaces"
    @Override
    protected List<ContentValues> parseValues(JSONObject obj, String[] inValues) {
        List<ContentValues> list = new ArrayList<ContentValues>();
        if (obj != null) {
            try {
                // extract fields from external JSON object to db record
                if (obj.has("interfaces")) {
                    String interfaceList = obj.getString("interfaces");
                    if(interfaceList.startsWith("[\"")){
                        int ifaceIndex;
                        int interfaceCount;
                        interfaceList = interfaceList.substring(2);
                        // The loop runs one more time than the count CloudApi.countChar reports
                        // for ','.
                        interfaceCount = CloudApi.countChar(interfaceList,',') + 1;
                        for(ifaceIndex = 0; ifaceIndex < interfaceCount; ++ifaceIndex) {
                            ContentValues item = new ContentValues();
                            String address = interfaceList.substring(0, interfaceList.indexOf(":"));
                            String port = interfaceList.substring(interfaceList.indexOf(":") + 1, interfaceList.indexOf("\""));
                            copyJsonField(obj, item, "device_name", "server_name");
                            copyJsonField(obj, item, "id", "server_id");
                            item.put("ip", address);
                            item.put("port", port);
                            item.put("mac_address", "TODO");
                            copyJsonField(obj, item, "device_name", "server_app_name");
                            item.put("server_discovered", "yes");
                            item.put("last_media_request", "0");
                            item.put("connected", "no");
                            // mod_date and user_agent are required: if either is missing, a
                            // JSONException ends the loop and the records built so far are
                            // returned.
                            item.put("mod_date", obj.getString("mod_date"));
                            // 4 and 16 are the same server type codes that the zeroconf listener
                            // assigns.
                            if(obj.getString("user_agent").equals("_rp_home_hub")) {
                                item.put("server_type", 4);
                            }
                            else {
                                item.put("server_type", 16);
                            }
                            list.add(item);
                            int commaIndex = interfaceList.indexOf(",");
                            if (commaIndex >= 0) {
                                String rest = interfaceList.substring(commaIndex);
                                interfaceList = rest.substring(rest.indexOf("\"") + 1);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                AppLog.error("RP-JsonArrayToDb", "getJSONValuesForArray JSON exception: " + e.getMessage());
            }
        }
        return list;
    }
}
