package unnamed;

/**
 * Tracks transfers of the playing item and passes every notification on to the base presenter.
 */
public class TransferStateListener extends TransferStatusPresenter {
    final VideoPlayerController player;

    public TransferStateListener(VideoPlayerController videoPlayerController) {
        this.player = videoPlayerController;
    }

    @Override
    public void onNotification(String sender, Object originator, Object info) {
        if (sender.equals("transfer.state.change")) {
            TransferTask ct = (TransferTask) info;
            // Matches by identity against the current item and only for source flags 8; any other
            // transfer is ignored.
            if (ct.getMediaItem() == this.player.mediaItem && ct.getSourceFlags() == 8) {
                switch (ct.getState()) {
                    case 2:
                        this.player.onTransferStarted();
                        break;
                    case 4:
                        this.player.onTransferCompleted();
                        break;
                    // States 5 and 6 are both reported as a failed transfer.
                    case 5:
                    case 6:
                        this.player.onTransferFailed();
                        break;
                }
            }
        }
        // Runs for every sender, including ones not handled above.
        super.onNotification(sender, originator, info);
    }
}
