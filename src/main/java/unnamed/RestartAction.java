package unnamed;

/**
 * Cancels the transfer when the dialog is closed
 */
class RestartAction implements DialogCallback
{
    final TransferTask transfer;

    RestartAction(TransferTask xfer)
    {
        this.transfer = xfer;
    }

    @Override
    public void onDialogHidden(BaseDialog dialog, int which)
    {
        // Whichever button closed the dialog, the transfer is cancelled with status code 8.
        transfer.cancelWithReason(8);
    }
}
