package unnamed;

import com.altarel.IMP.device.cloud.HttpClientBase;

/**
 * One account request for CloudDevice2.performRequest: what to do (device), the account it is
 * about (settings), the target user id for user requests, and the phone's identity (session).
 */
public class CloudDeviceEntry {

    /** The phone as the server registers it. */
    public static class Session {
        public String deviceId;
        public String userAgent;
        public String deviceName;

        public Session(String deviceId, String userAgent, String deviceName) {
            this.deviceId = deviceId;
            this.userAgent = userAgent;
            this.deviceName = deviceName;
        }
    }

    public HttpClientBase.RequestType device;
    public AccountInfo settings;
    public String id;
    public Session session;

    public CloudDeviceEntry(HttpClientBase.RequestType device, AccountInfo settings, Session session) {
        this.device = device;
        this.settings = settings;
        this.session = session;
    }
}
