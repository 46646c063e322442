package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.media.MediaRouter;

import com.altarel.IMP.ui.application.Home;
import com.google.android.gms.cast.CastMediaControlIntent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * The cast speed test started from settings with no receiver picked yet: the app picks the only
 * receiver there is and offers it the media server's test file on this machine (without a cloud
 * sign-in the test runs device-only).
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestControllerTest {
    private MediaRouter.RouteInfo route;

    @After
    public void tearDown() {
        ChromeController.destroyInstance(true);
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).removeRoute(route);
        if (MediaServer.getInstance() != null) {
            MediaServer.getInstance().destroy();
        }
    }

    @Test
    public void speedTestPicksTheOnlyReceiverAndServesItTheTestFile() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_first_run_done", true).commit();
        Robolectric.buildActivity(Home.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        Bundle extras = new Bundle();
        extras.putString("com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID", "tv-1");
        extras.putString("com.google.android.gms.cast.EXTRA_CAST_DEVICE_ADDRESS", "127.0.0.1");
        route = new MediaRouter.RouteInfo("tv-1", "Living room",
                Collections.singletonList(CastMediaControlIntent.categoryForCast(AppConfig.getReceiver())), extras);
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).addRoute(route);

        SpeedTestController speedTest = new SpeedTestController();
        speedTest.start();

        assertEquals("127.0.0.1", ChromeController.getInstance().getCurrentDevice().getAddress().getHostAddress());
        assertEquals("http://127.0.0.1:" + MediaServer.getInstance().getPort() + "/speedtest",
                speedTest.speedTestUrl.toString());
    }
}
