package unnamed;

/**
 * The {@code TransferListener2} interface should be implemented by classes whose instances are interested in receiving
 * asynchronous transfer status notifications.
 */
public interface TransferListener2
{
    // --------------------------------------------------------------------------------------------
    // Methods
    // --------------------------------------------------------------------------------------------

    /**
     * Invokes the callback to indicate that the specified transfer has successfully completed.
     * @param transfer The transfer that has completed.
     */
    public void onTransferStarted(BaseTransfer transfer);

    /**
     * Invokes the callback to indicate that an error occurred during the specified transfer.
     * @param transfer The transfer in which the error occurred.
     * @param exception An exception that describes the error condition.
     */
    public void onTransferError(BaseTransfer transfer, Exception exception);

    /**
     * Invokes the callback to report the progress of the specified transfer.
     * @param transfer The transfer in progress.
     */
    public void onTransferCompleted(BaseTransfer transfer);
}
