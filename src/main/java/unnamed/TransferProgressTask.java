/*
 * Runnable that TransferStatusPresenter posts to the main looper to apply a progress notice for
 * one transfer.
 */
package unnamed;

class TransferProgressTask implements Runnable
{
	final TransferStatusPresenter presenter;
	final TransferTask transfer;

	TransferProgressTask(TransferStatusPresenter presenter, TransferTask task)
	{
		this.presenter = presenter;
		this.transfer = task;
	}
	
	@Override
	public void run()
	{
		presenter.onTransferProgress(transfer);
	}
}
