package unnamed;

import com.altarel.IMP.device.cloud.HttpClientBase;

/**
 * One account request for CloudDevice2.performRequest: what to do (command), the account it is
 * about (user), the target user id for user requests, and the phone's identity (session).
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

    public HttpClientBase.RequestType command;
    public AccountInfo user;
    public String id;
    public Session session;

    public CloudDeviceEntry(HttpClientBase.RequestType command, AccountInfo user, Session session) {
        this.command = command;
        this.user = user;
        this.session = session;
    }
}
