// Stand-in for the old Cast SDK's com.google.cast.MediaRouteHelper: builds the route selector for a
// receiver application and, for a selected route, hands the Cast device its extras carry to the
// registered adapter.
package com.google.cast;

import android.os.Bundle;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import java.util.List;

public final class MediaRouteHelper {
    public static final String EXTRA_CAST_DEVICE = "com.google.cast.EXTRA_CAST_DEVICE";

    private static MediaRouteAdapter adapter;

    private MediaRouteHelper() {
    }

    public static synchronized boolean registerMinimalMediaRouteProvider(CastContext context, MediaRouteAdapter routeAdapter) {
        adapter = routeAdapter;
        return true;
    }

    public static synchronized void unregisterMediaRouteProvider(CastContext context) {
        adapter = null;
    }

    public static MediaRouteSelector buildMediaRouteSelector(String category, String applicationId, List<String> protocols) {
        String controlCategory = applicationId != null ? category + "/" + applicationId : category;
        return new MediaRouteSelector.Builder().addControlCategory(controlCategory).build();
    }

    /** False when the route names no Cast device or no adapter is registered. */
    public static boolean requestCastDeviceForRoute(MediaRouter.RouteInfo route) {
        MediaRouteAdapter current;
        synchronized (MediaRouteHelper.class) {
            current = adapter;
        }
        Bundle extras = route.getExtras();
        CastDevice device = extras != null ? (CastDevice) extras.getParcelable(EXTRA_CAST_DEVICE) : null;
        if (current == null || device == null) {
            return false;
        }
        current.onDeviceAvailable(device, route.getId(), null);
        return true;
    }
}
