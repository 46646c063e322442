package unnamed;

/**
 * Told when a discovery source drops one of the devices it reported.
 */
public interface DeviceEventListener {
    void removeDevice(DeviceDiscoverer discoverer, MediaDevice device);
}
