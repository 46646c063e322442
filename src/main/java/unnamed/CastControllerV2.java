/*
 * Sets up casting through Google Play services on the support MediaRouter, and can rejoin a
 * session whose ids were saved in preferences. The constructor registers CastV2RouteCallback with
 * a selector for the configured receiver's Cast category. It then records a start time and looks
 * for the saved route among the known routes. A match found there, or a later added route that
 * CastV2RouteCallback forwards to the controller instance, reaches onRouteSelectedWithName. That
 * method rejoins with a CastPlayer only while reconnecting is set and within 5000 ms of
 * construction. Ordinary selections go through the router and callback, which choose the device
 * that createSession uses.
 */
package unnamed;

import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouter.RouteInfo;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.altarel.IMP.ui.application.App;

import java.util.List;

/**
 * Controller for casting using Google Play services
 */
public class CastControllerV2 extends ChromeController {

    /**
     * Set in the constructor. onRouteSelectedWithName rejoins only within 5000 ms of it.
     */
    private long sessionStartTime;
    /**
     * True from finding both saved ids until the first onRouteSelectedWithName call, or until the
     * route list turns out to be null. It gates the rejoin.
     */
    private boolean reconnecting;

    protected CastV2RouteCallback routeCallback;

    public CastControllerV2() {
        AppLog.info("RP-ChromeCast", "Creating V2 ChromeController");
        this.connectionState = 2;
        this.routeCallback = new CastV2RouteCallback();
        this.playerCallback = new RemoteControlManager();
        this.mediaRouter = MediaRouter.getInstance(App.getInstance().getApplicationContext());
        this.routeSelector = new MediaRouteSelector.Builder().addControlCategory(
                CastMediaControlIntent.categoryForCast(AppConfig.getReceiver())
        ).build();
        this.mediaRouter.addCallback(
                this.routeSelector,
                routeCallback,
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY
        );

        // Taken after the callback is registered and before the saved ids are read, so the rejoin
        // window starts here.
        this.sessionStartTime = System.currentTimeMillis();

        clearSessionPrefs();
        registerListeners();
    }

    /**
     * Reads the saved session and route ids without removing them. When both exist, it sets
     * reconnecting and hands every router route whose id matches to onRouteSelectedWithName with
     * the saved session id.
     */
    protected void clearSessionPrefs() {
        String sessionId = AppUtils.getStringPreference("prefs_key_session_id", null);
        String routeId = AppUtils.getStringPreference("prefs_key_route_id", null);
        AppLog.debug("RP-ChromeCast",
                "reconnectSessionIfPossible() Retrieved from preferences: sessionId=" + sessionId +
                        ", routeId=" + routeId);

        if ((sessionId != null) && (routeId != null)) {
            this.reconnecting = true;
            List<RouteInfo> routeInfos = this.mediaRouter.getRoutes();
            // With no route list, reconnecting is dropped, so a route added later cannot trigger a
            // rejoin.
            if (routeInfos == null) {
                this.reconnecting = false;
            } else {
                // If no route matches, reconnecting stays true, so a matching route added within
                // the window can still rejoin. A first match clears the flag, so a second match
                // does nothing.
                for (RouteInfo info : routeInfos) {
                    if (routeId.equals(info.getId())) {
                        onRouteSelectedWithName(info, sessionId);
                    }
                }
            }
        }
    }

    @Override
    public void onRouteSelected(RouteInfo route) {
        this.mediaRouter.selectRoute(route);
        if(!this.disposed && route == getDefaultRoute()) {
            routeCallback.onRouteSelected(mediaRouter, route);
        }
    }

    @Override
    public void onRouteSelectedWithName(RouteInfo route, String sessionID) {
        // Example: a controller constructed at t=1000 ms and called at t=4000 ms has 3000 elapsed,
        // which is under 5000, so the session is joined. Called at t=7000 ms, it is not. Both
        // branches clear reconnecting, so there is at most one rejoin per controller.
        if (reconnecting && ((System.currentTimeMillis() - this.sessionStartTime) < 5000)) {
            this.reconnecting = false;
            currentDevice = CastSessionFactory.getInstance().fromRouteInfo(route);
            // Unlike createSession, this player gets the saved session id, so joinSession can
            // reattach to that session.
            this.session = new CastPlayer(this.currentDevice, this, sessionID);
            this.session.joinSession();
        } else {
            this.reconnecting = false;
        }
    }

    @Override
    public void dispose(boolean force) {
        super.dispose(force);

        AppLog.info("RP-ChromeCast", "Closing V2 ChromeController");
        // This backend has no provider or context to release, only the router callback.
        this.mediaRouter.removeCallback(this.routeCallback);
        this.routeCallback.close();
        this.routeCallback = null;
    }

    @Override
    protected void onAppSuspending() {
        // Active scanning is requested only while the app is away; resuming sets this callback
        // back to the constructor's discovery request, so it stays registered on screen.
        this.mediaRouter.addCallback(this.routeSelector, this.routeCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    }

    @Override
    protected void onAppResumed() {
        this.mediaRouter.addCallback(this.routeSelector, this.routeCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }


    @Override
    protected RemoteMediaPlayer2 createSession() {
        // Builds a fresh player with no session id for the device chosen through the route
        // callback.
        return new CastPlayer(this.currentDevice, this);
    }

}
