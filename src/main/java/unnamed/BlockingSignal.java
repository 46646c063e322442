package unnamed;

/**
 * Synchronization signal for blocking operations.
 * 
 * Provides a simple mechanism for threads to wait for state changes
 * or notification of completion.
 */
class BlockingSignal {
	public synchronized void signalAll() {
		notifyAll();
	}

	/**
	 * Returns on signal, timeout or spurious wakeup. An interrupt is swallowed and its status
	 * cleared. A timeout of 0 waits until notified.
	 */
	public synchronized void waitFor(long timeoutMs) {
		try {
			wait(timeoutMs);
		} catch (InterruptedException e) {
			MiscUtils.doNothing();
		}
	}
}
