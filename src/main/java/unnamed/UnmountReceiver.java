/*
 * Passes storage-removal broadcasts on to the local device discovery. Only removed, badly removed
 * and unmounted volumes count, and only when the intent carries a data URI.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands a removed or unmounted storage volume to LocalDeviceDiscovery.
 */
class UnmountReceiver extends BroadcastReceiver {
    private final LocalDeviceDiscovery discovery;

    UnmountReceiver(LocalDeviceDiscovery discovery) {
        this.discovery = discovery;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ((Intent.ACTION_MEDIA_REMOVED.equals(action) || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)
                || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) && intent.getData() != null) {
            // The discovery gets the path of the intent's data URI, not the URI itself.
            discovery.onUnmounted(intent.getData().getPath());
        }
    }
}
