/*
 * Runnable that opens a remote URI in the player, so the call can be posted to run later.
 */
package unnamed;

import android.net.Uri;

/**
 * Opens URI with player
 */
final class OpenUriRunnable implements Runnable {

    final Uri uri;

    final boolean autoStart;

    final DialogHideListener callback;

    OpenUriRunnable(final Uri aUri, final boolean aAutoStart, final DialogHideListener aCallback) {
        this.uri = aUri;
        this.autoStart = aAutoStart;
        this.callback = aCallback;
    }

    @Override
    public void run() {
        // The stored DialogHideListener is wrapped with DialogCallback.of before it goes to
        // openRemote, together with the auto-start flag.
        VideoPlayerController.openRemote(uri, autoStart, DialogCallback.of(callback));
    }

}
