/*
 * Runs on the media server's single-thread executor and reads the sharing flag when it runs, not
 * when it was queued, so it posts the current value.
 */
package unnamed;

import com.altarel.util.NotificationCenter;

// posts a notification that the network sharing setting changed
class SharingChangeNotifier implements Runnable {
    final MediaServer mediaServer;

    SharingChangeNotifier(MediaServer mediaServer) {
        this.mediaServer = mediaServer;
    }

    @Override
    public void run() {
        NotificationCenter.getInstance().postNotification("media.server.network.sharing.setting.changed", (Object) mediaServer.networkSharingEnabled, this);
    }
}
