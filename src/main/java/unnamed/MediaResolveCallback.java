/*
 * Receives the outcome of resolving a media item to a playable URL and retries the resolve in two
 * cases. Otherwise it either reports a coded PlaybackException to the player, or builds a Uri and
 * starts playback. Each retry passes this same object back to fetchPlaybackInfo, so retryCount and
 * lastRetryTime carry over between results for one item. The fallback stage given at construction
 * makes the retries pass 8 instead of -1 as their throttle argument, and it is handed to
 * finishInitialization on success.
 */
package unnamed;

import com.altarel.IMP.device.DeviceException;
import com.altarel.util.URL;

import android.net.Uri;

import com.altarel.IMP.medialibrary.MediaItem;

class MediaResolveCallback implements MediaUpdateListener {
    EngineFallbackStage engine;
    /**
     * Seeded with the start time passed in, so a cloud retry within 2000 ms of that start also
     * waits.
     */
    long lastRetryTime;
    final VideoPlayerController player;
    /**
     * 0 before any retry. The HTTP-status retry sets it to 1 and each cloud retry raises it; cloud
     * retries stop once it reaches 2.
     */
    int retryCount;

    public MediaResolveCallback(VideoPlayerController videoPlayerController, EngineFallbackStage cFallbackType, long startTime) {
        this.player = videoPlayerController;
        this.engine = cFallbackType;
        this.retryCount = 0;
        this.lastRetryTime = startTime;
    }

    @Override
    public void onMediaItemUpdated(MediaItem item, MediaUpdateResult result, Exception exception) {
        AppLog.debug("RP-VideoPlayer", "media item resolved on thread: " + Thread.currentThread() + " at level: " + this.retryCount);
        URL assetUrl = result.getMedia();
        int cloudType = item.getMediaDevice().getType();
        // Only the very first result can take this path: a missing URL together with an
        // HttpStatusException triggers one retry with a throttle code.
        boolean shouldRetry = this.retryCount == 0 && assetUrl == null && (exception instanceof HttpStatusException);
        if (shouldRetry) {
            this.retryCount = 1;
            int throttle = -1;
            if (this.engine == EngineFallbackStage.CloudFallback) {
                throttle = 8;
            }
            // The same throttle value, -1 or 8 in the CloudFallback stage, goes both into
            // computing the code and into the fetch.
            int resolveCode = this.player.getThrottleCode(true, throttle, this.player.casting);
            AppLog.info("RP-VideoPlayer", "No matching profile encountered. Retrying with bitrate:" + resolveCode);
            this.player.mediaItem.fetchPlaybackInfo(resolveCode, throttle, this.player.casting, this);
        } else {
            // Cloud items failing with an unclassified error are retried up to twice, at least 2s apart.
            if (assetUrl == null && exception != null && !(exception instanceof MediaResolveException) && !(exception instanceof RetryAfterException) && !(exception instanceof DeviceException) && cloudType == 8) {
                long now = System.currentTimeMillis();
                AppLog.error("RP-VideoPlayer", "Retry number " + this.retryCount + " for " + exception);
                if (this.retryCount < 2) {
                    // Sleeps the full 2000 ms on the calling thread, not just the time remaining;
                    // an interrupt is kept set on the thread and the retry goes ahead.
                    if (now - this.lastRetryTime < 2000) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    // Taken after any sleep, so the next 2000 ms window starts when this retry is
                    // sent.
                    this.lastRetryTime = System.currentTimeMillis();
                    this.retryCount = this.retryCount + 1;
                    int cloudCode = -1;
                    if (this.engine == EngineFallbackStage.CloudFallback) {
                        cloudCode = 8;
                    }
                    // Unlike the HTTP-status retry, this one passes -1 in place of a computed
                    // code.
                    this.player.mediaItem.fetchPlaybackInfo(-1, cloudCode, this.player.casting, this);
                    // Returning here keeps this failed result from being logged or starting
                    // playback; the next result arrives through this same callback.
                    return;
                }
            }
            // With no resolved URL, the item's own asset URL is stored in videoPlayUrl even though
            // an error is logged next.
            if (assetUrl != null) {
                this.player.videoPlayUrl = assetUrl;
            } else {
                this.player.videoPlayUrl = item.getAssetUrl();
            }
            if (assetUrl == null) {
                // Codes by exception kind: MediaResolveException 2, HTTP 406 gives 5,
                // RetryAfterException 1 with its retry-after value as a Long payload,
                // DeviceException with message type 412 gives 3 when the device type is 4 and 4
                // otherwise, and any other DeviceException 0. Anything else, including other HTTP
                // statuses, gets code 0 and a fixed message.
                if (exception instanceof MediaResolveException) {
                    this.player.logException(new PlaybackException(exception.getMessage(), exception, 2));
                } else if ((exception instanceof HttpStatusException) && ((HttpStatusException) exception).getStatusCode() == 406) {
                    this.player.logException(new PlaybackException(exception.getMessage(), exception, 5));
                } else if (exception instanceof RetryAfterException) {
                    RetryAfterException retryAfterException = (RetryAfterException) exception;
                    this.player.logException(new PlaybackException("Cloud server reports HLS not ready", exception, 1, Long.valueOf(retryAfterException.getRetryAfter())));
                } else if (exception instanceof DeviceException) {
                    if (((DeviceException) exception).getMessageType() == 412) {
                        // Both DeviceException branches leave the cause null, unlike the others.
                        this.player.logException(new PlaybackException(exception.getMessage(), null, cloudType == 4 ? 3 : 4));
                    } else {
                        this.player.logException(new PlaybackException(exception.getMessage(), null, 0));
                    }
                } else {
                    this.player.logException(new PlaybackException("Resolved asset url is null.", exception, 0));
                }
            } else {
                Uri src;
                if (assetUrl.isFile()) {
                    String encodedPath = Uri.encode(assetUrl.getPath(), "/");
                    if (encodedPath.startsWith("/")) {
                        src = Uri.parse("file://localhost" + encodedPath);
                    } else {
                        src = Uri.parse("file://localhost/" + encodedPath);
                    }
                } else {
                    src = Uri.parse(assetUrl.toString());
                }
                this.player.videoPlayUrl = assetUrl;
                AppLog.debug("RP-VideoPlayer", "media item resolved to url = " + src);
                int playbackPosition = 0;
                if (this.player.resumeAfterPlayback) {
                    // For example, 12.5 gives 12500, and 12.3456 is truncated to 12345 by the int
                    // cast.
                    playbackPosition = (int) (result.getRating() * 1000.0d);
                    AppLog.debug("RP-VideoPlayer", "resuming playback at " + playbackPosition);
                } else {
                    AppLog.debug("RP-VideoPlayer", "starting new playback.");
                }
                int status = result.getStatus();
                // Status 3 is passed on as 1. The flag and player.retryCount are set together
                // under player.lock, so code holding that lock sees both or neither.
                if (status == 3) {
                    status = 1;
                    synchronized (this.player.lock) {
                        this.player.isHelixPlayback = true;
                        this.player.retryCount = (int) (result.getPosition() * 1000.0d);
                        AppLog.debug("RP-VideoPlayer", "using live recording, setting duration to " + this.player.retryCount);
                    }
                }
                MediaAnalytics.getInstance().recordStreamInfo(item, result);
                // Both calls get the rewritten status. finishInitialization runs first with the
                // stage and device, then initPlayer starts from src at playbackPosition.
                this.player.finishInitialization(this.engine, status, result, item.getMediaDevice());
                this.player.initPlayer(src, playbackPosition, status);
            }
        }
    }
}
