/*
 * Base for device discovery managers. It turns discovered or pinged network endpoints into string
 * maps and passes them to onDataReceived, and createDevice builds the MediaDevice subclass that
 * matches the type code. onDeviceFound, addFoundDevice and pingDevice all validate the identifier,
 * name, ip and port before passing data on. handleNotification keeps the app-active and
 * local-network flags current, and it stops or restarts discovery through release and
 * resumeDeviceDiscovery. Each flag is read and written under the instance lock.
 */
package unnamed;

import com.altarel.util.NotificationCenter;
import android.content.Context;
import android.net.NetworkInfo;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract: subclasses provide the discovery operations, and this class adds shared ping,
 * notification and device-creation handling.
 */
public abstract class DeviceManager2 extends DeviceDiscoverer implements Observer 
{
    private boolean suspended = false;
    private boolean appActive = true;
    private boolean connected = false;
    private boolean discovering = false;
    /**
     * Read once from preferences when the object is built; later preference changes do not reach
     * this instance.
     */
    private boolean showCloudSyncMessages = AppUtils.getBooleanPreference("Show_Cloud_Sync_Messages", false);
    /**
     * Stays false when the manager is built without a context.
     */
    private boolean onLocalNetwork;
    
    /**
     * Subscribes to seven notifications, including the network sharing setting change.
     */
    public DeviceManager2(Context context)
    {
        super(context);
        if (context != null) {
            // onLocalNetwork starts from the Wi-Fi state and is later set by local network connect
            // and disconnect.
            onLocalNetwork = NetworkUtils2.isWifiConnected(context);
        }
       
        NotificationCenter.getInstance().addObserver(this, "app.suspending");
        NotificationCenter.getInstance().addObserver(this, "app.resumed");
        NotificationCenter.getInstance().addObserver(this, "com.altarel.nm.didConnect");
        NotificationCenter.getInstance().addObserver(this, "com.altarel.nm.didDisconnect");
        NotificationCenter.getInstance().addObserver(this, "cloud.user.did.sign.in");
        NotificationCenter.getInstance().addObserver(this, "cloud.user.did.sign.out");
        NotificationCenter.getInstance().addObserver(this, "media.server.network.sharing.setting.changed");
    }
    
    /**
     * Same as the first constructor, but it never subscribes to the sharing setting change. It
     * subscribes to sign-in and sign-out only when register is true, so otherwise the manager does
     * not react to account changes.
     */
    public DeviceManager2(Context context, boolean register)
    {
        super(context);
        if (context != null) {
            onLocalNetwork = NetworkUtils2.isWifiConnected(context);
        }
       
        NotificationCenter.getInstance().addObserver(this, "app.suspending");
        NotificationCenter.getInstance().addObserver(this, "app.resumed");
        NotificationCenter.getInstance().addObserver(this, "com.altarel.nm.didConnect");
        NotificationCenter.getInstance().addObserver(this, "com.altarel.nm.didDisconnect");
        if (register) {
	        NotificationCenter.getInstance().addObserver(this, "cloud.user.did.sign.in");
	        NotificationCenter.getInstance().addObserver(this, "cloud.user.did.sign.out");
        }
    }

	/////////// DEVICE DISCOVERER ////////////

    public void onDeviceFound(int type,
                              String identifier,
                              String name,
                              String ip,
                              String port,
                              int state) {

        // Logs before validation, so incomplete endpoints are logged too.
        AppLog.debug("RP-DevicesManagement", "DeviceFound" + " type: " + type + " identifier: " + identifier + " name: " + name + " ip: " + ip + " port: " + port +  " state: " + state);
        // An endpoint missing an identifier, name, ip or port is dropped without any further
        // report.
        if (identifier != null &&
	        name != null &&
	        ip != null &&
	        port != null) {
	        
	        // All values are passed as strings; createDevice parses type and state back to ints.
	        HashMap<String, String> data = new HashMap<String, String>();
	        data.put("type", String.valueOf(type));
	        data.put("identifier", identifier);
	        data.put("name", name);
	        data.put("ip", ip);
	        data.put("port", port);
	        data.put("state", String.valueOf(state));

	        onDataReceived(data);

	        if (this instanceof BonjourDiscovery)
	        {
	        	AppLog.info("RP-MediaServer", "Bonjour discovered Device " + name);
	        }
	        if (this instanceof CloudDeviceManager)
	        {
	        	AppLog.info("RP-MediaServer", "RPCloud discovered Device " + name);
	        }
		}
    }

    /**
     * date goes through the deprecated java.util.Date string constructor, which throws
     * IllegalArgumentException on text it cannot parse. The resulting millisecond time is stored
     * for the device id in the shared DeviceTimeKeeper.
     */
    public void recordPing(String deviceId, String date)
    {
	    Date deviceDate = new Date(date);
	    if (AppConfig.verboseLogging)
	    {
		    AppLog.info("RP-DevicesManagement", "Pinging Device id = " + deviceId + " with date " +  deviceDate.toString());
	    }
	    long time = deviceDate.getTime();

	    DeviceTimeKeeper.getInstance().setDeviceTime(deviceId, time);
	    if (AppConfig.verboseLogging)
	    {
		    AppLog.info("RP-DevicesManagement", "Pinging Device id = " + deviceId + " with deviceTime " +  time);
	    }
    }

    /**
     * Probes one endpoint over HTTP at most twice and stops early on the first success. Type 4
     * reports each listed instance as its own device. Type 32 reports the device under the given
     * id. Any other type reports the id the endpoint returns.
     */
    public void pingDevice(String id, String connectionInformation, String deviceSuffix, String ip, String port, int type)
    {
	    if (AppConfig.verboseLogging)
	    {
		    AppLog.warning("RP-DevicesManagement", "pingDevice ++ for Cloud Device id = " + id);
	    }
	    String deviceId = null;

	    DeviceHttpClient httpClient = new DeviceHttpClient(connectionInformation, deviceSuffix, type);

	    if (httpClient != null)
	    {
		    // isDiscovering is checked before each attempt, so a ping started while discovery is
		    // running makes no attempt at all.
		    for (int i = 0; i < 2 && (!isDiscovering()); i++) // two pings per device
		    {

			    if (AppConfig.verboseLogging)
			    {

				    AppLog.warning("RP-DevicesManagement", "Pinging Device[" + i + "] = " + id + " with ip:port " +  connectionInformation);
			    }
			    if (type == 4)
			    {
				    // Each array entry with an instance id becomes a child device: its parent is
				    // the PC's own id, and its path suffix is the entry's base_url.
				    JSONArray items = httpClient.pingPc();
				    if (items != null)
				    {
					    try
					    {
						    for (int j = 0; j < items.length() ; ++j)
						    {
							    JSONObject item = items.getJSONObject(j);
							    // org.json getString throws JSONException for an absent key, so
							    // one entry without instance_id abandons the rest of the list and
							    // jumps to the catch.
							    if (item != null && item.getString("instance_id") != null)
							    {
								    // The ping time is recorded again for every qualifying
								    // instance, always under the PC's device id.
								    recordPing(httpClient.getDeviceId(), httpClient.getDate());

								    HashMap<String, String> data = new HashMap<String, String>();
								    data.put("device_parent_id", httpClient.getDeviceId());
								    data.put("type", String.valueOf(type));
								    data.put("identifier", item.getString("instance_id"));
								    data.put("name", item.getString("instance_name"));
								    data.put("ip", ip);
								    data.put("port", port);
								    data.put("state", String.valueOf(0));
								    data.put("device_suffix", item.getString("base_url"));
								    data.put("device_version", httpClient.getVersion());
								    // Passed through addFoundDevice rather than onDeviceFound, so
								    // extra keys such as device_parent_id, device_suffix and
								    // device_version reach createDevice.
								    addFoundDevice(data);
							    }
						    }
						    // Reached once the whole list is processed, even if no entry
						    // qualified. A JSON error skips it, so the second attempt still runs.
						    break;
					    }
					    catch (JSONException e)
					    {
						    AppLog.error("RP-Other", "pingDevice Failed to parse JSON! when found device");
					    }
				    }
			    }
			    else if (type == 32)
			    {
				    // Any non-null reply counts as success. The given id serves as both identifier
				    // and name, and no ping time is recorded.
				    if (httpClient.pingSanDiskDevice() != null)
				    {
					    deviceId = id;

					    onDeviceFound(type, deviceId, deviceId, ip, port, 0);
					    break;
				    }
			    }
			    else
			    {
				    // Here the id the endpoint returns becomes the identifier, and the id argument
				    // is used as the display name.
				    deviceId = httpClient.pingDevice();
				    if (deviceId != null)
				    {

					    recordPing(deviceId, httpClient.getDate());
					    onDeviceFound(type, deviceId, id, ip, port, 0);

					    break;
				    }
			    }
		    }
	    }
	    if (AppConfig.verboseLogging)
	    {

		    AppLog.warning("RP-DevicesManagement", "pingDevice -- for Cloud Device id = " + id);
	    }
    }

	@Override
	public void handleNotification(String notificationName, Object data, Object moreData)
	{
        if (isShowCloudSyncMessages())
        {
            AppLog.debug("RP-DevicesManagement", "handleNotification  ++ notificationName : " + notificationName);
        }

        // Suspending, sign-out and losing the local network all call release. Resuming or
        // regaining it calls resumeDeviceDiscovery only while signed in.
        if (notificationName.equals("app.suspending")) {
            setAppActive (false);
            release();
        }
        else if (notificationName.equals("app.resumed")) {
        	setAppActive(true);
            if (LibraryUtils.isCloudSignedIn()) {
                resumeDeviceDiscovery();
            }
        }
        else if (notificationName.equals("com.altarel.nm.didConnect")) {
            // data is taken as the NetworkInfo of the changed connection; networks that
            // MediaServer does not count as local are ignored on both connect and disconnect.
            NetworkInfo networkInfo = (NetworkInfo) data;

            if (MediaServer.isLocalNetwork(networkInfo)) {
                setOnLocalNetwork(true);

                if (LibraryUtils.isCloudSignedIn()) {
                    resumeDeviceDiscovery();
                }
            }
        }
        else if (notificationName.equals("com.altarel.nm.didDisconnect")) {
            NetworkInfo networkInfo = (NetworkInfo)data;
            if (MediaServer.isLocalNetwork(networkInfo)) {
                setOnLocalNetwork(false);
                release();
            }
        }
        else if (notificationName.equals("cloud.user.did.sign.in")) {
            // Sign-in resumes discovery directly, without checking the app-active or local-network
            // flags.
            resumeDeviceDiscovery();
        }
        else if (notificationName.equals("cloud.user.did.sign.out")) {
            release();
        }
        else if (notificationName.equals("media.server.network.sharing.setting.changed")) {
            // data must be a Boolean for this notification; a null value throws when unboxed.
            if ((Boolean) data) {
                onSharingOn();
            } else {
                onSharingOff();
            }
        }

        if (isShowCloudSyncMessages())
        {
            AppLog.debug("RP-DevicesManagement", "handleNotification  --");
        }
    }


	/**
	 * Like onDeviceFound, but it takes an already built map and forwards every key in it. The type
	 * 4 branch of createDevice hands that whole map to CloudDevice.
	 */
	public void addFoundDevice(HashMap<String, String> data)
	{
		AppLog.debug("RP-DevicesManagement", "DeviceFound" + " type: " + data.get("type") + " identifier: " + data.get("identifier") + " name: " + data.get("name") + " ip: " + data.get("ip") + " port: " + data.get("port") +  " state: " + data.get("state"));
		if (data != null && 
		    data.get("identifier") != null &&
			data.get("name") != null &&
			data.get("ip") != null &&
			data.get("port") != null) 
		{
	        onDataReceived(data);

	        if (this instanceof BonjourDiscovery)
	        {
	        	AppLog.warning("RP-MediaServer", "Bonjour discovered Device " + data.get("name"));
	        }
	        if (this instanceof CloudDeviceManager)
	        {
	        	AppLog.warning("RP-MediaServer", "RPCloud discovered Device " + data.get("name"));
	        }
		}
	}


	public synchronized void setAppActive(boolean active) {
		appActive = active;
	}

	public synchronized void setConnected(boolean connected) {
		this.connected = connected;
	}

	public synchronized void setOnLocalNetwork(boolean active) {
		onLocalNetwork = active;
	}

	public synchronized void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	public synchronized void setDiscovering(boolean discovering) {
		this.discovering = discovering;
	}

	/**
	 * Empty here; handleNotification calls these when the sharing setting changes, so a subclass
	 * adds behavior by overriding them.
	 */
	public synchronized void onSharingOn() {

    }

	public synchronized void onSharingOff() {

    }

    public synchronized boolean isAppActive() {
        return appActive;
    }

    public synchronized boolean isOnLocalNetwork() {
        return onLocalNetwork;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized boolean isSuspended() {
        return suspended;
    }

    /**
     * pingDevice polls this before each attempt, so setting discovering to true stops the
     * remaining pings.
     */
    public synchronized boolean isDiscovering() {
        return discovering;
    }

    /**
     * Not synchronized, unlike the other getters; the field is assigned only at construction.
     */
    public boolean isShowCloudSyncMessages() {
        return showCloudSyncMessages;
    }

	@Override
	public synchronized MediaDevice createDevice(HashMap<String, String> data)
	{
		MediaDevice device = null;
		// Integer.valueOf throws NumberFormatException for a missing or non-numeric type or state,
		// before the null checks below run.
		int type = Integer.valueOf(data.get("type"));
		String identifier = data.get("identifier");
		String name = data.get("name");
		String ip = data.get("ip");
		String port = data.get("port");
		int state = Integer.valueOf(data.get("state"));

		AppLog.debug("RP-DevicesManagement", "createDevice" + " type: " + type + " identifier: " + identifier + " name: " + name + " ip: " + ip + " port: " + port + " state: " + state);
		 if (identifier != null
              && name != null
              && ip != null
              && port!= null)
		 {
		 	// Type 16 builds a CloudDevice from the separate fields, and type 4 builds one from
		 	// the full map. Type 32 picks a NimbusDevice variant by name. Any other type leaves
		 	// the result null.
		 	switch (type)
		 	{
		 		case 16:
				 	device = new CloudDevice(getContext(), type, identifier, name, ip, port);
			 		break;
		 		case 4:
				 	device = new CloudDevice(getContext(), data);
			 		break;
	            case 32:
		            if (name.startsWith("SanDisk Flash"))
		            {
			            // With a name that matches the prefix, every space becomes an underscore,
			            // e.g. "A B C" becomes "A_B_C", before NimbusDevice3 is built; other names
			            // keep their spaces.
			            String deviceName = name.replace(" ", "_");
			            device = new NimbusDevice3(getContext(), type, identifier, deviceName, ip, port);
		            }
		            else
		            {
			            device = new NimbusDevice2(getContext(), type, identifier, name, ip, port);
		            }
		            break;
		        default:
	                break;
		 	}
		 }
		 return device;
	}

}
