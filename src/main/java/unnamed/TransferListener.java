package unnamed;

/**
 * Used to provide feedback during a transfer, e.g. to update
 * a progress indicator.
 *
 */
public interface TransferListener {

	/**
	 * Used to notify interested listeners of the current progress of a transfer.
	 */
	void notifyProgress(TransferTask task, int oneTime);

	/**
	 * This notification is sent to listeners when a transfer fails.
	 *
	 * @param e	 The exception that caused the transfer to fail.
	 */
	void notifyFailure(TransferTask task, Exception e, BaseTransfer transfer);
}
