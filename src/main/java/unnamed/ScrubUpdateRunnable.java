/*
 * Applies the engine choice to the media controller. It sets scrubbing and seek, fills the info
 * text from the engine config and refreshes the playing info for the device.
 */
package unnamed;


/**
 * Updates scrubbing mode based on engine configuration
 */
class ScrubUpdateRunnable implements Runnable {

    final VideoPlayerController controller;

    final MediaDevice device;

    // engine configuration stage, described in the info text
    final EngineFallbackStage stage;

    final int index;

    ScrubUpdateRunnable(final VideoPlayerController aController, final MediaDevice aDevice, final EngineFallbackStage aStage, final int anIndex) {
        this.controller = aController;
        this.device = aDevice;
        this.stage = aStage;
        this.index = anIndex;
    }

    @Override
    public void run() {
        // All these updates run under controller.lock, so playerEngine and infoText are read and
        // written together.
        synchronized (controller.lock) {
            boolean shouldScrub = controller.shouldUseNativePlayer(controller.playerEngine, device);
            AppLog.debug("RP-VideoPlayer", "Use media scrubbing = " + shouldScrub);
            controller.mediaController.setScrubbingEnabled(shouldScrub);
            // Seeking is turned off only when playerEngine is 2.
            controller.mediaController.setSeekEnabled(controller.playerEngine != 2);
            controller.infoText = controller.engineConfig.describe(this.stage);
            // infoText is always stored, but it is shown only when isShowInfoText allows.
            if (VideoPlayerController.isShowInfoText()) {
                controller.mediaController.setInfoText(controller.infoText);
            }
            controller.updatePlayingInfo(device, index);
        }
    }

}
