/*
 * TransferView for the player. It keeps only transfers with source flag 8 and shows their status
 * text on the upload button.
 */
package unnamed;

import com.altarel.IMP.ui.application.App;

import java.util.ArrayList;
import java.util.List;

class TransferProgressListener implements TransferView {

    final VideoPlayerController controller;

    TransferProgressListener(final VideoPlayerController aController) {
        this.controller = aController;
    }

    @Override
    public List<TransferTask> filterTransfers(List<TransferTask> elements) {
        // A new list is returned, so the caller's list is not modified.
        List<TransferTask> list = new ArrayList<TransferTask>();

        for (TransferTask task : elements) {
            // A task is kept only when getSourceFlags equals 8 exactly.
            if (task.getSourceFlags() == 8) {
                list.add(task);
            }
        }

        return list;
    }

    @Override
    public void setTransferStatusText(final String text) {
        // The text is moved to the activity thread because the upload button is a view.
        App.getInstance().runOnActivity(new TransferStatusRunnable(this, text));
    }

    /**
     * The transfer info, visibility, percent, progress and color callbacks do nothing here. The
     * status text is the only output.
     */
    @Override
    public void setTransferInfoText(String text) {
    }
    @Override
    public void setTransferVisible(boolean visible, boolean animated) {
    }
    @Override
    public void setTransferPercentText(String text) {
    }
    @Override
    public void setTransferProgress(float percent, boolean animate) {
    }
    @Override
    public int getTransferDisplayOptions() {
        // No display options are requested.
        return 0;
    }
    @Override
    public void setTransferProgressBarColor(int color) {
    }

}
