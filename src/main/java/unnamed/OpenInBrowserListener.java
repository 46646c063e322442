/*
 * Handles the open-in-browser prompt. It may launch an ACTION_VIEW intent for the stored URI, then
 * restarts playback.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

/**
 * Called when user initiates external web browser for video playback
 */
class OpenInBrowserListener implements DialogHideListener {

    final VideoPlayerController controller;

    final Uri uri;

    OpenInBrowserListener(final VideoPlayerController aController, final Uri anUri) {
        this.controller = aController;
        this.uri = anUri;
    }

    @Override
    public void onDialogHidden(BaseDialog dialog, int which) {
        // A result of 0 skips the launch. Any other result tries to open the URI.
        if (which != 0) {
            try {
                Intent iVideoIntent = new Intent(Intent.ACTION_VIEW, this.uri);
                controller.startActivity(iVideoIntent);
            } catch (Exception e) {
                // A failed launch, such as no activity able to handle the URI, is only logged.
                AppLog.error("RP-VideoPlayer", "showOpenInBrowserAlert: " + e.getMessage());
            }
        }
        // Playback restarts whether or not the browser was opened.
        controller.restartPlayback();
    }

}
