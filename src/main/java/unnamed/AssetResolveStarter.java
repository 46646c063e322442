package unnamed;

/**
 * Starts thread to resolve media item into asset
 */
class AssetResolveStarter implements Runnable {

    final VideoPlayerController controller;

    final EngineFallbackStage level;

    AssetResolveStarter(final VideoPlayerController aController, final EngineFallbackStage aLevel) {
        this.controller = aController;
        this.level = aLevel;
    }

    /**
     * The stage is stored before the thread starts; the thread itself reads the level from this
     * starter.
     */
    @Override
    public void run() {
        // set engine stage
        controller.engineStage = this.level;

        // Resolve the URL in a background thread
        new AssetResolveThread(this, "VideoPlayerInit").start();
    }

}
