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

    /** The receiver's player state as another sender reads it (IDLE with nothing loaded). */
    public static int playerState() throws java.io.IOException {
        com.google.android.gms.cast.CastDevice tv = com.google.android.gms.cast.CastDevice.getFromBundle(routes.get(0).getExtras());
        com.google.android.gms.common.api.GoogleApiClient client = new com.google.android.gms.common.api.GoogleApiClient.Builder(RuntimeEnvironment.getApplication())
                .addApi(com.google.android.gms.cast.Cast.API, com.google.android.gms.cast.Cast.CastOptions.builder(tv, new com.google.android.gms.cast.Cast.Listener() { }).build()).build();
        client.connect();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        com.google.android.gms.cast.RemoteMediaPlayer player = new com.google.android.gms.cast.RemoteMediaPlayer();
        com.google.android.gms.cast.Cast.CastApi.setMessageReceivedCallbacks(client, player.getNamespace(), player);
        player.requestStatus(client);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        client.disconnect();
        return player.getMediaStatus() == null ? com.google.android.gms.cast.MediaStatus.PLAYER_STATE_IDLE : player.getMediaStatus().getPlayerState();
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
