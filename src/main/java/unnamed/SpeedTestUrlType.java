package unnamed;

/**
 * Speedtest url type
 */
public enum SpeedTestUrlType {

    /**
     * These names are written into the "type" field of start messages and read back with valueOf
     * from results, so they must match the receiver's strings.
     */
    DEVICE,
    CLOUD

}
