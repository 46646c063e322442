package unnamed;

final class SyncCompletionCallback implements CompletionCallback {

	final long time;

	/**
	 * @param t the time the sync was requested
	 */
	SyncCompletionCallback(long t) {
		time = t;
	}

	/**
	 * Runs on failure too, stamping the request time rather than the completion time.
	 */
	@Override
	public void onComplete(SharePolicyRegistry instance, MediaDevice dev,
			Exception exception) {
		SharePolicyRegistry.setInstance(instance);
		SharePolicyRegistry.lastSyncTime = time;
	}
}
