/*
 * Watches transfer state notifications and switches the player's upload display for the transfer
 * whose media item is the player's current item and whose source flags equal 8. State 2 shows
 * uploading, 4 shows done, and 5 or 6 show waiting; other states change nothing.
 */
package unnamed;

public class TransferStateListener extends TransferStatusPresenter {
    final VideoPlayerController player;

    public TransferStateListener(VideoPlayerController videoPlayerController) {
        this.player = videoPlayerController;
    }

    @Override
    public void handleNotification(String name, Object data, Object sender) {
        if (name.equals("transfer.state.change")) {
            // For this notification name the sender must be a TransferTask, or the cast throws.
            TransferTask ct = (TransferTask) sender;
            // Identity comparison: only the player's own item instance matches.
            if (ct.getMediaItem() == this.player.mediaItem && ct.getSourceFlags() == 8) {
                switch (ct.getState()) {
                    case 2:
                        this.player.showUploading();
                        break;
                    case 4:
                        this.player.showUploadDone();
                        break;
                    case 5:
                    case 6:
                        this.player.showWaitForUpload();
                        break;
                }
            }
        }
        // Runs for every notification, including ones not handled above.
        super.handleNotification(name, data, sender);
    }
}
