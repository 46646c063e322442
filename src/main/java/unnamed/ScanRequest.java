package unnamed;

/**
 * Requests a scan when run; posted with a delay.
 */
class ScanRequest implements Runnable {
	final MediaScanner scanner;
	
	/**
	 * @param scanner The scanner to request a scan from
	 */
	ScanRequest(MediaScanner scanner) {
		this.scanner = scanner;
	}
	
	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Requests go through requestScan2, so they merge with a queued scan and are dropped after
		// quit.
		this.scanner.requestScan2();
	}
}
