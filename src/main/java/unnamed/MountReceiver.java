/*
 * Forwards the filesystem path of a newly mounted volume to the LocalDeviceDiscovery given at
 * construction.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands a mounted storage volume to LocalDeviceDiscovery.
 */
class MountReceiver extends BroadcastReceiver {
    private final LocalDeviceDiscovery discovery;

    MountReceiver(LocalDeviceDiscovery discovery) {
        this.discovery = discovery;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions and intents without a data URI are ignored, since the path comes from that
        // URI.
        if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()) && intent.getData() != null) {
            discovery.onMounted(intent.getData().getPath());
        }
    }
}
