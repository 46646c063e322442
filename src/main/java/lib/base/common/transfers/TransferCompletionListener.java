package lib.base.common.transfers;

import com.altarel.IMP.transfermanager.transfer.Transfer;

/**
 * Told once when a transfer has finished and saved its item, with the transfer's substate.
 */
public interface TransferCompletionListener
{
	void onTransferComplete(Transfer transfer, int subState);
}
