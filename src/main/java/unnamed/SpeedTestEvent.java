/*
 * Event names marking the start and end of a speed test.
 */
package unnamed;

public enum SpeedTestEvent {
    SPEED_TEST_START,
    SPEED_TEST_DONE
}
