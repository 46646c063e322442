/*
 * Opens Home on its settings page and follows three paths: the video quality page's multirate
 * switch, which writes through to MediaDevice; the upload quality label, which must show a profile
 * set through TranscodingUpload before Home starts; and the feedback form, whose ticket must reach
 * the service LibraryServicesStandIn runs. Each step clicks or calls, then idles the main looper
 * so fragment transactions and posted work finish before views are read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.RealPlayerCloud.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cloudstandin.LibraryServicesStandIn;

/** Job 6 (settings) and job 7 (feedback), opened from Home's settings page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @After
    public void tearDown() {
        // Runs after every test, including those that never start the service, so a test that
        // fails midway still has it stopped before the next one.
        LibraryServicesStandIn.stop();
    }

    private static Home openSettings() {
        Home home = OpenHome.start();
        home.showPage(Home.PAGE_SETTINGS);
        // Idling after showPage lets posted fragment work run before callers look up the page's
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static View content(Home home) {
        return home.getWindow().getDecorView();
    }

    @Test
    public void videoQualityMultirateSwitchIsKeptInSettings() {
        Home home = openSettings();
        content(home).findViewById(R.id.cloud_settings_video_quality).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The stored flag is read first and compared with the switch, so the test holds for either
        // starting value.
        boolean before = MediaDevice.isMultiRateEnabled(8);
        Switch multirate = (Switch) content(home).findViewById(R.id.switch_button_multirate);
        assertEquals(before, multirate.isChecked());
        multirate.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // One click must flip the flag read with 8, and the flag read with 4 must then equal that
        // new value: if it started true, both now read false.
        assertNotEquals(before, MediaDevice.isMultiRateEnabled(8));
        assertEquals(!before, MediaDevice.isMultiRateEnabled(4));
    }

    @Test
    public void videoQualityPageOpensWithStoredHd720UploadProfile() {
        // Called with HD720's ordinal before Home starts; the video quality page opened later must
        // show the hd720 upload label.
        TranscodingUpload.scheduleCancel(MuxerFactory.HD720.ordinal());
        Home home = openSettings();
        content(home).findViewById(R.id.cloud_settings_video_quality).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        android.widget.TextView upload = (android.widget.TextView) content(home).findViewById(R.id.upload_quality_textview);
        assertEquals(home.getString(R.string.setting_video_upload_quality_hd720p), upload.getText().toString());
    }

    @Test
    public void feedbackTicketReachesTheFeedbackService() throws Exception {
        LibraryServicesStandIn.start(RuntimeEnvironment.getApplication());
        Home home = openSettings();
        SettingsFragment settings = null;
        // the page root the settings page shows
        for (android.app.Fragment f : home.getFragmentManager().getFragments()) {
            // find searches each top-level fragment's children depth first, since the settings
            // fragment can sit below the page root.
            settings = find(f);
            if (settings != null) break;
        }
        settings.submitFeedback(FeedbackOption.NEED_HELP, "Videos do not play");
        // Waits up to 100 rounds of 50 ms, about five seconds, for the service to record a ticket,
        // idling the main looper each round for callbacks.
        for (int i = 0; i < 100 && LibraryServicesStandIn.tickets().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<JSONObject> tickets = LibraryServicesStandIn.tickets();
        assertEquals(1, tickets.size());
        // NEED_HELP must land in the helpdesk queue, with the typed text as the body of the
        // ticket's comment.
        assertEquals("helpdesk", tickets.get(0).getString("queue"));
        assertEquals("Videos do not play", tickets.get(0).getJSONObject("comment").getString("body"));
    }

    private static SettingsFragment find(android.app.Fragment f) {
        // Returns the first SettingsFragment met in a depth-first walk of child fragment managers,
        // or null when no descendant is one.
        if (f instanceof SettingsFragment) return (SettingsFragment) f;
        for (android.app.Fragment c : f.getChildFragmentManager().getFragments()) {
            SettingsFragment s = find(c);
            if (s != null) return s;
        }
        return null;
    }
}
