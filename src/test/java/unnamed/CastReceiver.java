package unnamed;

import android.os.Bundle;
import android.support.v7.media.MediaRouter;

import com.altarel.IMP.chromecast.ChromecastManager;
import com.google.android.gms.cast.CastMediaControlIntent;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** For tests: a cast receiver on this machine ("Living room" at 127.0.0.1), as the cast route provider publishes it. */
public final class CastReceiver {

    private static MediaRouter.RouteInfo route;

    private CastReceiver() {
    }

    /** Adds the receiver's route to the media router and returns it. */
    public static MediaRouter.RouteInfo publish() {
        Bundle extras = new Bundle();
        extras.putString("com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID", "tv-1");
        extras.putString("com.google.android.gms.cast.EXTRA_CAST_DEVICE_NAME", "Living room");
        extras.putString("com.google.android.gms.cast.EXTRA_CAST_DEVICE_ADDRESS", "127.0.0.1");
        route = new MediaRouter.RouteInfo("tv-1", "Living room",
                Collections.singletonList(CastMediaControlIntent.categoryForCast(AppConfig.getReceiver())), extras);
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).addRoute(route);
        return route;
    }

    /** Ends the cast session and the media server, and takes the receiver away. */
    public static void remove() {
        ChromecastManager.release(true);
        ChromeController.destroyInstance(true);
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).removeRoute(route);
        route = null;
        if (MediaServer.getInstance() != null) {
            MediaServer.getInstance().destroy();
        }
    }
}
