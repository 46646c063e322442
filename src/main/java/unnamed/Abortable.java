package unnamed;

/**
 * A running request that a watchdog (TimeoutOutputStream) can stop: cancel() aborts it.
 */
public interface Abortable {
	void cancel();
}
