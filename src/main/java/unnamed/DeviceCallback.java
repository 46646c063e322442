package unnamed;

/**
 * Reports a device failure. The base fetchDetails in MediaDevice never calls this.
 */
public interface DeviceCallback {
    void onError(MediaDevice mediaDevice, Exception exception);
}
