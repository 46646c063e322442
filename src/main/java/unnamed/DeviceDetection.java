package unnamed;

/**
 * Tells whether this is the first time in this run that cast devices are detected; the picker
 * does not open by itself then.
 */
public final class DeviceDetection {
    private static boolean detected;

    private DeviceDetection() {
    }

    public static synchronized boolean isFirstDeviceDetection() {
        boolean first = !detected;
        detected = true;
        return first;
    }
}
