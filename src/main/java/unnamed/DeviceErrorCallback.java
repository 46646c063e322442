package unnamed;

/**
 * Result of a device request such as sign-in, connect or provision. The error is null on success.
 */
public interface DeviceErrorCallback {
    void onError(MediaDevice device, Exception error);
}
