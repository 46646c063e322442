package unnamed;

/**
 * Reports a device failure. The base fetchDetails in MediaDevice never calls this.
 */
public interface DeviceCallback {
    // Devices report through onComplete; a few older callbacks still answer under onError. Each
    // implementer overrides one of the two, and either name reaches it.
    default void onComplete(MediaDevice mediaDevice, Exception exception) {
        onError(mediaDevice, exception);
    }

    default void onError(MediaDevice mediaDevice, Exception exception) {
        onComplete(mediaDevice, exception);
    }
}
