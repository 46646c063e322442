/*
 * Runnable posted to the main looper that hands a changed transfer to handleTransferState.
 */
package unnamed;

class TransferStateTask implements Runnable
{
	final TransferStatusPresenter presenter;
	final TransferTask transfer;

	TransferStateTask(TransferStatusPresenter presenter, TransferTask task)
	{
		this.presenter = presenter;
		this.transfer = task;
	}
	
	@Override
	public void run()
	{
		presenter.handleTransferState(transfer);
	}
}
