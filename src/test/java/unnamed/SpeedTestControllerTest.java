package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.app.AlertDialog;

import com.altarel.IMP.ui.application.AppStart;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.application.OpenHome;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The cast speed test started from settings with no receiver picked yet (without a cloud sign-in
 * the test runs device-only): the app offers the receiver the media server's test file on this
 * machine; the receiver downloads it and its done message reports the bandwidth it measured.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestControllerTest {
    @After
    public void tearDown() {
        CastReceiver.remove();
    }

    /** The receiver's message on the control channel, as the app's channel logs it on arrival. */
    private static JSONObject received(String type) throws Exception {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RP-ChromeCast")) {
            if (item.msg.startsWith("onMessageReceived: ") && item.msg.contains(type)) {
                return new JSONObject(item.msg.substring("onMessageReceived: ".length()));
            }
        }
        return null;
    }

    @Test
    public void speedTestPicksTheOnlyReceiverAndItsDoneMessageArrivesWithTheMeasuredBandwidth() throws Exception {
        OpenHome.start();
        AppLog.setLevel("RP-ChromeCast", 0);
        CastReceiver.publish();

        long started = System.currentTimeMillis();
        SpeedTestController speedTest = new SpeedTestController();
        speedTest.start();
        assertEquals("127.0.0.1", ChromeController.getInstance().getCurrentDevice().getAddress().getHostAddress());
        assertEquals("http://127.0.0.1:" + MediaServer.getInstance().getPort() + "/speedtest",
                speedTest.speedTestUrl.toString());

        for (int i = 0; i < 400 && received("SPEED_TEST_DONE") == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        long elapsed = System.currentTimeMillis() - started;
        JSONObject done = received("SPEED_TEST_DONE");
        assertNotNull(done);
        JSONObject result = done.getJSONArray("results").getJSONObject(0);
        assertEquals("FINISHED", result.getString("reason"));
        assertEquals(speedTest.speedTestUrl.toString(), result.getString("url"));
        assertEquals("DEVICE", result.getString("type"));
        // the test file's 25 MiB, in kbit/s over at most the time the whole test took
        assertTrue(result.getLong("bandwith") >= 26214400L * 8 / elapsed);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void withTwoReceiversTheSpeedTestAsksWhichOne() throws Exception {
        Home home = OpenHome.start();
        CastReceiver.publish();
        CastReceiver.publish("tv-2", "Kitchen");

        new SpeedTestController().start();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(picker);
        AppStart.screenshot(home, "speedtest_picker.png");
        assertEquals("Kitchen", picker.getListView().getAdapter().getItem(2).toString());
        shadowOf(picker).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Kitchen", ChromeController.getInstance().getCurrentDevice().getName());
    }
}
