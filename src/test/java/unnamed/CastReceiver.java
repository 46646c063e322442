package unnamed;

import android.os.Bundle;
import android.support.v7.media.MediaRouter;

import com.altarel.IMP.chromecast.ChromecastManager;
import com.google.android.gms.cast.CastMediaControlIntent;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** For tests: cast receivers on this machine ("Living room" at 127.0.0.1), as the cast route provider publishes them. */
public final class CastReceiver {

    private static final java.util.List<MediaRouter.RouteInfo> routes = new java.util.ArrayList<MediaRouter.RouteInfo>();

    private CastReceiver() {
    }

    /** Adds the receiver's route to the media router and returns it. */
    public static MediaRouter.RouteInfo publish() {
        return publish("tv-1", "Living room");
    }

    /** Adds another receiver's route (at 127.0.0.1 too). */
    public static MediaRouter.RouteInfo publish(String id, String name) {
        Bundle extras = new Bundle();
        extras.putString("com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID", id);
        extras.putString("com.google.android.gms.cast.EXTRA_CAST_DEVICE_NAME", name);
        extras.putString("com.google.android.gms.cast.EXTRA_CAST_DEVICE_ADDRESS", "127.0.0.1");
        MediaRouter.RouteInfo route = new MediaRouter.RouteInfo(id, name,
                Collections.singletonList(CastMediaControlIntent.categoryForCast(AppConfig.getReceiver())), extras);
        routes.add(route);
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).addRoute(route);
        return route;
    }

    /** Ends the cast session and the media server, and takes the receivers away. */
    public static void remove() {
        ChromecastManager.release(true);
        ChromeController.destroyInstance(true);
        for (MediaRouter.RouteInfo route : routes) {
            MediaRouter.getInstance(RuntimeEnvironment.getApplication()).removeRoute(route);
        }
        routes.clear();
        if (MediaServer.getInstance() != null) {
            MediaServer.getInstance().destroy();
        }
    }
}
