/*
 * HTTP client for one device endpoint on the local network; it checks whether the device answers
 * and records what the device reports about itself. pingDevice and pingPc both GET the endpoint's
 * "/status" page through CloudApi.fetchResponseValues, asking for the "Date" header alongside the
 * body. The body is parsed into the model, id, version, type and name fields, and pingPc also
 * returns the "libraries" array. The third ping only POSTs to the endpoint and reports its host.
 * The fields keep their last parsed values between calls, and the getters read them.
 */
package unnamed;

import com.altarel.util.URL;

import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHttpClient extends DefaultHttpClient {

	/**
	 * Holds the URL, path and port given to the constructor; only its URL is used to build
	 * requests.
	 */
	ServerObject endpoint = null;
	private String model = null;
	private String deviceId = null;
	private String version = null;
	private String type = null;
	private String name = null;
	private String date = null;
	
    public DeviceHttpClient(String aUrl, String aPath, int aPort) {
        super();
        endpoint = new ServerObject(aUrl, aPath, aPort);
        // Sets the request timeouts to 6000 through CloudApi.
        CloudApi.configureTimeouts(this, 6000);
    }
    
    /**
     * Success means the ping client recorded a status other than -1 for its POST.
     */
    private boolean sendRequest(String ip, String path, int port, String content) {
    	DevicePingClient pingClient = new DevicePingClient(ip, path, -1);
    	pingClient.post(null, content);
    	return (pingClient.getLastStatus()!=-1);
    }
    public String pingDevice(){
    	String id = null;
    	if(AppConfig.debugModeDev)
    		AppLog.warning("RP-DevicesManagement","will try Pinging Device = "+endpoint.getUrl());
    	String device_url=endpoint.getUrl();
			device_url = device_url + "/status";
			try {
				// The returned map carries the response body under "answer" and the requested
				// header under its own name.
				HashMap<String, String> result = CloudApi.fetchResponseValues(this,	new HttpGet(device_url), null, new String[] {"Date" });
	            if(result == null){
	            	AppLog.debug("RP-DevicesManagement","ping device responseItems null");
	            	id = null;
	            }
	            else {
		    		if(result.get("answer") == null){
		    			AppLog.debug("RP-DevicesManagement","answer null");
		    			id = null;
		    		}else {
		    			// The id comes from the deviceId field, so an answer without instance_id
		    			// still returns an id kept from an earlier parse.
		    			id = parseDeviceInfo(result.get("answer"));
		    			if(id != null){
		    				// The date is recorded only for answers that yielded an id.
		    				date = result.get("Date");
		    	    		if(AppConfig.debugModeDev)
		    	    			AppLog.warning("RP-DevicesManagement","PingDevice Pinging Device id = "+deviceId+" with date "+date);
		    			}	
		    		}
	            }
			}catch(Exception e){
				// Request failures are logged here, and null is returned.
				AppLog.error("RP-DevicesManagement","Failed to ping Device = " + endpoint.getUrl());
			}
    	return id;
    }
    public String parseDeviceInfo(String json) {
        try {
            // With null, the current id is returned unchanged; text that does not start with "{"
            // is ignored in the same way.
            if (null == json) return deviceId;
            if (json.startsWith("{")) {
                JSONObject obj = new JSONObject(json);
                // Each key found overwrites its field; missing keys leave the earlier value in
                // place.
                if (obj.has("instance_model")) model = obj.getString("instance_model");
                if (obj.has("instance_id")) deviceId = obj.getString("instance_id");
                if (obj.has("version")) version = obj.getString("version");
                if (obj.has("instance_type")) this.type = obj.getString("instance_type");
                if (obj.has("instance_name")) name = obj.getString("instance_name");
            }
        } catch (JSONException e) {
            // A parse error keeps any fields already set and still returns deviceId.
            AppLog.error("RP-Other", "Failed to parse JSON!");
        }
        return deviceId;
    }

    public String pingSanDiskDevice(){
        String url = null;
        if(AppConfig.debugModeDev)
            AppLog.warning("RP-DevicesManagement","will try Pinging Device = "+endpoint.getUrl());
        String device_url=endpoint.getUrl();
        try {
            // The POST sends no content; the host is taken only when the ping succeeded, and null
            // is returned otherwise.
            if(sendRequest(device_url, "", -1, null)) url = new URL(device_url).getHost();
        }catch(Exception e){
            AppLog.error("RP-DevicesManagement","Failed to ping SanDisk Device = " + endpoint.getUrl());
        }
        return url;
    }
    public JSONArray parseLibraries(String json) {
        JSONArray libraries = null;
        try {
            // Null input, text that is not an object, a missing "libraries" key or a parse error
            // all give null, though device fields read before an error stay updated.
            if (null == json) return libraries;
            if (json.startsWith("{")) {
                JSONObject obj = new JSONObject(json);
                if (obj.has("instance_model")) model = obj.getString("instance_model");
                if (obj.has("instance_id")) deviceId = obj.getString("instance_id");
                if (obj.has("version")) version = obj.getString("version");
                if (obj.has("instance_type")) this.type = obj.getString("instance_type");
                if (obj.has("instance_name")) name = obj.getString("instance_name");
                if (obj.has("libraries")) {
                        libraries = obj.getJSONArray("libraries");
                }
            }
        } catch (JSONException e) {
            AppLog.error("RP-Other", "Failed to parse JSON!");
        }
        return libraries;
    }
    public JSONArray pingPc(){
    	JSONArray libraries = null;
    	if(AppConfig.debugModeDev)
    		AppLog.warning("RP-DevicesManagement","will try Pinging PC = " + endpoint.getUrl());
    	String device_url=endpoint.getUrl();
			device_url = device_url + "/status";
			try {
				HashMap<String, String> result = CloudApi.fetchResponseValues(this,	new HttpGet(device_url), null, new String[] {"Date" });
	            if(result == null){
	            	AppLog.debug("RP-DevicesManagement","ping PC responseItems null");
	            	libraries = null;
	            }
	            else {
		    		if(result.get("answer") == null){
		    			AppLog.debug("RP-DevicesManagement","ping PC  answer null");
		    			libraries = null;
		    		}else {
		    			libraries = parseLibraries(result.get("answer"));
		    			if(libraries != null){
		    				// As in pingDevice, the date is kept only when libraries were found.
		    				date = result.get("Date");
		    	    		if(AppConfig.debugModeDev)
		    	    			AppLog.warning("RP-DevicesManagement","ping PC Pinging Device id = "+deviceId+" with date "+date);
		    			}	
		    		}
	            }
			}catch(Exception e){
				AppLog.error("RP-DevicesManagement","Failed to ping PC Device = " + endpoint.getUrl());
			}
    	return libraries;
    }    
    
    /**
     * The Date header of the last ping that produced a result; null until then.
     */
    public String getDate() {
    	return date;
    }
    public String getDeviceId() {
    	return deviceId;
    }
    public String getVersion() {
    	return version;
    }
    public String getName() {
    	return name;
    }
	}
