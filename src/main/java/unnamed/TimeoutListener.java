package unnamed;

/**
 * Told by a Watchdog when its timeout ran out without a reset.
 */
public interface TimeoutListener {
	void onTimeout();
}
