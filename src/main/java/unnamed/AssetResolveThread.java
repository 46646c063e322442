/*
 * Resolves the controller's media item into playable info on a background thread at the fallback
 * stage held by its starter. It stamps the controller's lastTouchTime, derives a bit-rate cap and
 * target, and passes a MediaResolveCallback to fetchPlaybackInfo, which receives the result.
 */
package unnamed;

/**
 * Resolves media item into asset
 */
class AssetResolveThread extends Thread {

    final AssetResolveStarter starter;

    AssetResolveThread(final AssetResolveStarter aStarter, final String aName) {
        super(aName);
        this.starter = aStarter;
    }

    @Override
    public void run() {
        AppLog.debug("RP-VideoPlayer", "Start resolving media item into asset at level: " + starter.level);

        // Resolve the URL
        starter.controller.lastTouchTime = System.currentTimeMillis();
        // The callback gets the same timestamp just stored on the controller, so it carries the
        // time this resolve was requested.
        MediaResolveCallback op = new MediaResolveCallback(starter.controller, starter.level, starter.controller.lastTouchTime);
        // Only the CloudFallback stage passes a cap of 8; every other stage passes -1. The same
        // value goes to both the throttle lookup and the fetch.
        int maxBitRate = (starter.level == EngineFallbackStage.CloudFallback) ? 8 : -1;
        int targetBitRate = starter.controller.getThrottleCode(false, maxBitRate, starter.controller.casting);
        AppLog.debug("RP-VideoPlayer", "Resolving asset for bitrate:" + targetBitRate);
        starter.controller.mediaItem.fetchPlaybackInfo(targetBitRate, maxBitRate, starter.controller.casting, op);
    }

}
