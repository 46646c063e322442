package unnamed;

/**
 * Speed test result status
 */
public enum SpeedTestStatus {

    /**
     * Parsed with valueOf from a result's "reason" field, so an unknown value throws
     * IllegalArgumentException.
     */
    FINISHED, ABORTED, TIMEOUT, ERROR;

}
