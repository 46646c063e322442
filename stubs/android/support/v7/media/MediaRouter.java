// Stand-in for the support library's android.support.v7.media.MediaRouter (mediarouter-v7 is not
// served). It keeps the routes that providers publish: the phone's own default route is always
// there, and a Cast receiver becomes a route only when a provider adds it (none can be discovered
// here). Callbacks hear about added, removed, selected and unselected routes.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1 << 0;
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

    private static MediaRouter sInstance;

    private final List<RouteInfo> routes = new ArrayList<RouteInfo>();
    private final List<Callback> callbacks = new ArrayList<Callback>();
    private final RouteInfo defaultRoute;
    private RouteInfo selectedRoute;

    private MediaRouter() {
        defaultRoute = new RouteInfo("DEFAULT_ROUTE", "Phone", new ArrayList<String>(), null);
        routes.add(defaultRoute);
        selectedRoute = defaultRoute;
    }

    /**
     * The context and calling thread are ignored here; the support library throws on a null
     * context and on calls made off the main thread.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaRouter();
        }
        return sInstance;
    }

    /**
     * Selector and flags are ignored, so a callback hears about every route; the library keeps
     * them per callback and throws on null arguments.
     */
    public synchronized void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public synchronized void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public synchronized List<RouteInfo> getRoutes() {
        return Collections.unmodifiableList(new ArrayList<RouteInfo>(routes));
    }

    public synchronized RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public synchronized RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    /** True when some route other than the default one offers a category of the selector. */
    public synchronized boolean isRouteAvailable(MediaRouteSelector selector, int flags) {
        for (RouteInfo route : routes) {
            if (route != defaultRoute && route.matchesSelector(selector)) {
                return true;
            }
        }
        return false;
    }

    public void selectRoute(RouteInfo route) {
        RouteInfo old;
        List<Callback> listeners;
        synchronized (this) {
            if (route == selectedRoute || !routes.contains(route)) {
                return;
            }
            old = selectedRoute;
            selectedRoute = route;
            listeners = new ArrayList<Callback>(callbacks);
        }
        for (Callback callback : listeners) {
            callback.onRouteUnselected(this, old);
        }
        for (Callback callback : listeners) {
            callback.onRouteSelected(this, route);
        }
    }

    /** Publishes a route, as a media route provider does. */
    public void addRoute(RouteInfo route) {
        List<Callback> listeners;
        synchronized (this) {
            routes.add(route);
            listeners = new ArrayList<Callback>(callbacks);
        }
        for (Callback callback : listeners) {
            callback.onRouteAdded(this, route);
        }
    }

    /** Withdraws a route, as a provider does when its receiver goes away; the phone is selected again. */
    public void removeRoute(RouteInfo route) {
        List<Callback> listeners;
        synchronized (this) {
            if (!routes.remove(route)) {
                return;
            }
            if (selectedRoute == route) {
                selectedRoute = defaultRoute;
            }
            listeners = new ArrayList<Callback>(callbacks);
        }
        for (Callback callback : listeners) {
            callback.onRouteRemoved(this, route);
        }
    }

    public static class RouteInfo {
        private final String id;
        private final String name;
        private final List<String> controlCategories;
        private final Bundle extras;

        public RouteInfo(String id, String name, List<String> controlCategories, Bundle extras) {
            this.id = id;
            this.name = name;
            this.controlCategories = controlCategories;
            this.extras = extras;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Bundle getExtras() {
            return extras;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            for (String category : selector.getControlCategories()) {
                if (controlCategories.contains(category)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return "MediaRouter.RouteInfo{ id=" + id + ", name=" + name + " }";
        }
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }
}
