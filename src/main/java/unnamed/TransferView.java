/*
 * Display side driven by TransferStatusPresenter: it receives colour, texts, progress and
 * visibility, and chooses which transfers count.
 */
package unnamed;

import java.util.List;

public interface TransferView
{
	public List<TransferTask> filterTransfers(List<TransferTask> allTransfers);

	void setTransferProgress(float percent, boolean animated);
	void setTransferVisible(boolean isVisible, boolean animated);

	/**
	 * TransferStatusPresenter reads bit 1 as a request for popup wording.
	 */
	int getTransferDisplayOptions();
	
	void setTransferInfoText(String infoText);
	void setTransferPercentText(String infoText);
	void setTransferProgressBarColor(int progressBarColor);
	void setTransferStatusText(String statusText);
}
