package unnamed;

import static org.junit.Assert.assertEquals;

import com.altarel.IMP.ui.application.OpenHome;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The cast speed test started from settings with no receiver picked yet: the app picks the only
 * receiver there is and offers it the media server's test file on this machine (without a cloud
 * sign-in the test runs device-only).
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestControllerTest {
    @After
    public void tearDown() {
        CastReceiver.remove();
    }

    @Test
    public void speedTestPicksTheOnlyReceiverAndServesItTheTestFile() {
        OpenHome.start();

        CastReceiver.publish();

        SpeedTestController speedTest = new SpeedTestController();
        speedTest.start();

        assertEquals("127.0.0.1", ChromeController.getInstance().getCurrentDevice().getAddress().getHostAddress());
        assertEquals("http://127.0.0.1:" + MediaServer.getInstance().getPort() + "/speedtest",
                speedTest.speedTestUrl.toString());
    }
}
