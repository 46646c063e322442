/*
 * Tracks route events for the com.google.cast backend and turns a selected route into a device.
 * Selecting a non-default route asks MediaRouteHelper for its CastDevice, which comes back through
 * onDeviceAvailable. That method wraps the device, starts or resumes the media server and posts
 * casting_device_changed. Selecting the default route clears a held device and posts the change
 * with null. Route added and removed events are posted under their own notification names.
 */
package unnamed;

import com.altarel.util.NotificationCenter;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouter.RouteInfo;

import com.google.cast.CastDevice;
import com.google.cast.MediaRouteAdapter;
import com.google.cast.MediaRouteHelper;
import com.google.cast.MediaRouteStateChangeListener;

import java.io.Closeable;

/**
 * Router callback for casting using the com.google.cast API
 */
public class CastV1RouteCallback extends MediaRouter.Callback implements MediaRouteAdapter, Closeable {

    /**
     * Set in onDeviceAvailable, and cleared by close, default-route selection and
     * onRouteUnselected.
     */
    private CastDevice2 selectedDevice;

    @Override
    public void close() {
        this.selectedDevice = null;
    }

    @Override
    public void onDeviceAvailable(CastDevice device, String routeId, MediaRouteStateChangeListener changeListener) {
        MediaServer mediaServer;

        AppLog.debug("RP-ChromeCast", "Device is available");
        if (this.selectedDevice != device) {
            this.selectedDevice = CastSessionFactory.getInstance().fromCastDevice(device);

            AppLog.info("RP-ChromeCast", "Starting server because of chromecast!");
            mediaServer = MediaServer.getInstance();
            // With no server instance yet, one is obtained and restarted; otherwise the existing
            // instance is resumed.
            if (mediaServer == null) {
                MediaServer.obtainInstance().restartServer();
            } else {
                mediaServer.resumeService();
            }
            NotificationCenter.getInstance().postNotification("casting_device_changed", this.selectedDevice, this);
        }
    }

    /**
     * Route volume requests are ignored here. Volume goes through the session's media stream
     * instead.
     */
    @Override
    public void onSetVolume(double volume) {

    }

    @Override
    public void onUpdateVolume(double volume) {

    }

    @Override
    public void onRouteAdded(MediaRouter router, RouteInfo route) {
        super.onRouteAdded(router, route);
        AppLog.debug("RP-ChromeCast", "A route has been added");
        NotificationCenter.getInstance().postNotification("cddco", route, this);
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
        // The change is posted only when a device was held, so repeated default selections stay
        // silent. The payload is the now-null device.
        if (route == ChromeController.getInstance().getDefaultRoute() && this.selectedDevice != null) {
            this.selectedDevice = null;
            NotificationCenter.getInstance().postNotification("casting_device_changed", this.selectedDevice, this);
        } else {
            // The answer arrives later through onDeviceAvailable.
            MediaRouteHelper.requestCastDeviceForRoute(route);
        }
    }

    @Override
    public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        AppLog.debug("RP-ChromeCast", "Session was closed!");
        this.selectedDevice = null;
    }

}
