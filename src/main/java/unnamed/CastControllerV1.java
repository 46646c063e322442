/*
 * Sets up casting through the older com.google.cast API on top of the support MediaRouter. The
 * constructor builds a CastContext and registers a minimal route provider that reports devices to
 * the route callback. It then adds that same callback to the router, with a selector for the
 * configured receiver, so route events flow into CastV1RouteCallback. Route selection goes through
 * the router, and selecting the default route is also forwarded to the callback directly. Sessions
 * are built from the shared context and the current device. dispose removes the registrations
 * before closing the callback and disposing the context.
 */
package unnamed;

import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouter.RouteInfo;

import com.google.cast.CastContext;
import com.google.cast.MediaRouteHelper;
import com.altarel.IMP.ui.application.App;

/**
 * Controller for casting using the com.google.cast API
 */
public class CastControllerV1 extends ChromeController implements RemotePlayerListener {

    private CastContext castContext;

    protected CastV1RouteCallback routeCallback;

    public CastControllerV1() {
        AppLog.info("RP-ChromeCast", "Creating V1 ChromeController");
        this.connectionState = 1;
        this.routeCallback = new CastV1RouteCallback();
        this.playerCallback = new RemoteControlManager();
        this.castContext = new CastContext(App.getInstance().getApplicationContext());
        // Makes the route callback the adapter that receives onDeviceAvailable for routes handled
        // through this context.
        MediaRouteHelper.registerMinimalMediaRouteProvider(this.castContext, this.routeCallback);
        this.mediaRouter = MediaRouter.getInstance(App.getInstance().getApplicationContext());
        this.routeSelector = MediaRouteHelper.buildMediaRouteSelector(
                "com.google.cast.CATEGORY_CAST",
                AppConfig.getReceiver(),
                null
        );
        this.mediaRouter.addCallback(
                this.routeSelector,
                routeCallback,
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY
        );

        registerListeners();
    }

    @Override
    public void onRouteSelected(RouteInfo route) {
        this.mediaRouter.selectRoute(route);
        // After dispose, routeCallback is null, so forwarding is skipped once disposed is set. For
        // the default route, the callback clears its selected device and posts a device change.
        if(!this.disposed && route == getDefaultRoute()) {
            routeCallback.onRouteSelected(mediaRouter, route);
        }
    }

    /**
     * This backend has no session rejoin, and CastSessionV1.joinSession is empty as well, so a
     * named selection is ignored.
     */
    @Override
    public void onRouteSelectedWithName(RouteInfo route, String sessionID) {
        //do nothing
    }

    @Override
    public void dispose(boolean force) {
        super.dispose(force);

        AppLog.info("RP-ChromeCast", "Closing V1 ChromeController");
        // Unregisters the provider and the router callback before closing the callback and
        // disposing the context, so no device or route events arrive at a closed callback.
        MediaRouteHelper.unregisterMediaRouteProvider(this.castContext);
        this.mediaRouter.removeCallback(this.routeCallback);
        this.routeCallback.close();
        this.routeCallback = null;
        castContext.dispose();
    }

    @Override
    protected void onAppSuspending() {
        // Active scanning is requested only while the app is suspending; resuming re-registers this
        // callback with discovery only.
        this.mediaRouter.addCallback(this.routeSelector, this.routeCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    }

    @Override
    protected void onAppResumed() {
        this.mediaRouter.removeCallback(this.routeCallback);
        this.mediaRouter.addCallback(this.routeSelector, this.routeCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    @Override
    protected RemoteMediaPlayer2 createSession() {
        // Each call makes a new session bound to the shared context. startSession must run on it
        // before any playback call.
        return new CastSessionV1(this.castContext, this.currentDevice, this);
    }


}
