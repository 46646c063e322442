package unnamed;

import java.net.URI;

/**
 * Where a cloud client sends its requests: the server address (scheme://host[:port]), the API
 * path ("/v1") and the flavor of the device it talks to (8 the cloud, 4 and 16 a PC hub), which
 * also decides how requests are signed. The device id goes into the signed request lines.
 */
public class ConnectionConfig {

    private String address;
    private String path;
    private int flavor;
    private String deviceId;

    public ConnectionConfig(String address, String path, int flavor) {
        this.address = trimSlash(address);
        this.path = path == null ? "" : path;
        this.flavor = flavor;
        this.deviceId = DeviceInfo.getDeviceId();
    }

    private static String trimSlash(String s) {
        if (s != null && s.endsWith("/")) {
            return s.substring(0, s.length() - 1);
        }
        return s;
    }

    public synchronized void update(String address, String deviceId, int flavor) {
        this.address = trimSlash(address);
        if (deviceId != null) {
            this.deviceId = deviceId;
        }
        this.flavor = flavor;
    }

    /** scheme://host[:port] */
    public synchronized String getAddress() {
        return address;
    }

    public synchronized String getHostUrl() {
        return address;
    }

    public synchronized void setHostName(String address) {
        this.address = trimSlash(address);
    }

    /** The host name alone, without scheme or port. */
    public synchronized String getHostName() {
        try {
            String host = URI.create(address).getHost();
            return host != null ? host : address;
        } catch (Exception e) {
            return address;
        }
    }

    public synchronized String getName() {
        return getHostName();
    }

    public synchronized String getPath() {
        return path;
    }

    public synchronized String getApiPath() {
        return path;
    }

    public synchronized String getUrl() {
        return address + path;
    }

    public synchronized String getApiUrl() {
        return address + path;
    }

    public synchronized String getBaseUrl() {
        return address + path;
    }

    public synchronized int getFlavor() {
        return flavor;
    }

    /** The device flavor (callers compare it with 4 and 16). */
    public synchronized int getPort() {
        return flavor;
    }

    public synchronized String getDeviceId() {
        return deviceId;
    }
}
