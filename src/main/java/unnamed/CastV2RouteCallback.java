/*
 * Tracks route events for the Google Play services backend. Selecting a non-default route builds a
 * device straight from the route, and connectDevice then records it, starts or resumes the media
 * server, touches ChromecastManager and posts casting_device_changed. Selecting the default route
 * clears the device and posts the change with null each time. An added route whose id matches the
 * saved route id, with a saved session id present, is handed to the controller for a possible
 * rejoin.
 */
package unnamed;

import com.altarel.IMP.chromecast.ChromecastManager;
import com.altarel.util.NotificationCenter;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouter.RouteInfo;

import java.io.Closeable;

/**
 * Router callback for casting using Google Play services
 */
public class CastV2RouteCallback extends MediaRouter.Callback implements Closeable {

    private CastDevice2 selectedDevice;

    /**
     * Acts only when the device differs by reference from the one held, not by equals.
     */
    private void connectDevice(CastDevice2 device) {
        MediaServer mediaServer;

        AppLog.debug("RP-ChromeCast", "Device is available");
        if (this.selectedDevice != device) {
            this.selectedDevice = device;

            AppLog.info("RP-ChromeCast", "Starting server because of chromecast!");
            mediaServer = MediaServer.getInstance();
            if (mediaServer == null) {
                MediaServer.obtainInstance().restartServer();
            } else {
                mediaServer.resumeService();
            }
            // the casting API of the screens hears of the device (it starts the cast notification)
            ChromecastManager.getInstance();
            NotificationCenter.getInstance().postNotification("casting_device_changed", this.selectedDevice, this);
        }
    }

    @Override
    public void close() {
        this.selectedDevice = null;
    }

    @Override
    public void onRouteAdded(MediaRouter router, RouteInfo route) {
        super.onRouteAdded(router, route);
        AppLog.debug("RP-ChromeCast", "A route has been added");
        NotificationCenter.getInstance().postNotification("cddco", route, this);

        //Check if we have to make any reconnects...
        String currentRouteId = AppUtils.getStringPreference("prefs_key_route_id", null);
        String sessionID = AppUtils.getStringPreference("prefs_key_session_id", null);
        // Both saved ids must be present and the route id must match. Whether a rejoin actually
        // happens is then decided by the controller's reconnect flag and time window.
        if (sessionID != null && currentRouteId != null && currentRouteId.equals(route.getId())) {
            ChromeController.getInstance().onRouteSelectedWithName(route, sessionID);
        }
    }

    @Override
    public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        super.onRouteRemoved(router, route);
        AppLog.debug("RP-ChromeCast", "A route has been removed");
        NotificationCenter.getInstance().postNotification("cddgo", route, this);
    }

    @Override
    public void onRouteSelected(MediaRouter router, RouteInfo route) {
        AppLog.debug("RP-ChromeCast", "Route was selected");
        // Unlike the V1 callback, the change is posted here even when no device was held.
        if (route == ChromeController.getInstance().getDefaultRoute()) {
            this.selectedDevice = null;
            NotificationCenter.getInstance().postNotification("casting_device_changed", this.selectedDevice, this);
        } else {
            CastDevice2 device = CastSessionFactory.getInstance().fromRouteInfo(route);
            connectDevice(device);
        }
    }

    @Override
    public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        AppLog.debug("RP-ChromeCast", "Session was closed!");
        // Only forgets the device; no notification is posted.
        this.selectedDevice = null;
    }

}
