package com.altarel.IMP.ui.viewcontroller.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import android.ex.chips.ContactsRecipientEditTextView;
import android.ex.chips.RecipientEntry;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.device.cloud.ExternalLinkRequest;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.Home;
import com.altarel.RealPlayerCloud.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import cloudstandin.CloudStandIn;

/** Job 1: a typed address becomes a chip and the share reaches the cloud with that recipient; no recipient, no share. */
@RunWith(RobolectricTestRunner.class)
public class RealtimesShareViewTest {

    private String mediaId;
    private RealtimesShareView view;
    private final boolean[] done = new boolean[1];
    private List<Exception> errors;

    private static void idle(boolean[] until) throws InterruptedException {
        for (int i = 0; i < 300 && !until[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void setUp() throws Exception {
        CloudStandIn.start();
        CloudStandIn.createAccount("ann@example.com", "secret", "free");
        mediaId = CloudStandIn.addMedia("ann@example.com", new JSONObject(
                "{\"type\":\"photo\",\"media_type\":\"photo\",\"title\":\"Dog\",\"file_name\":\"dog.jpg\",\"file_size\":2048}"));
        Activity home = Robolectric.buildActivity(Home.class, new Intent()).setup().get();
        EventTracker.initialize(App.getInstance());
        DeviceManager.initialize(App.getInstance());
        DeviceManager.getInstance().start();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("dev.co.action", "dev.co.login");
        params.put("dev.co.username", "ann@example.com");
        params.put("dev.co.password", "secret");
        final Exception[] error = { null };
        final boolean[] signedIn = { false };
        ((CloudDevice) DeviceManager.getInstance().getDevice(8)).connect(params, new Device.SaveCallback() {
            @Override
            public void onSaved(Device device, Exception e) {
                error[0] = e;
                signedIn[0] = true;
            }
        });
        idle(signedIn);
        assertNull(error[0]);

        MediaItem item = new MediaItem();
        item.setPersistentId(mediaId);
        item.setDeviceId(DeviceManager.getInstance().getDevice(8).getDeviceId());
        item.setTitle("Dog");
        item.setMediaType(0x10000);
        view = new RealtimesShareView(home, null);
        view.configure(Collections.<MediaEntity>singleton(item), 0, null, null,
                (manager, action, info, shared, failed, failedShared, errs) -> {
                    errors = errs;
                    done[0] = true;
                }, hasSelection -> { });
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    @After
    public void tearDown() {
        DeviceManager.release();
        ExternalLinkRequest.clearSession();
        CloudStandIn.stop();
    }

    @Test
    public void typedAddressBecomesAChipAndTheShareReachesTheCloud() throws Exception {
        ContactsRecipientEditTextView entry = (ContactsRecipientEditTextView) view.findViewById(R.id.receiver_entry);
        entry.setText("bob@example.com");
        view.findViewById(R.id.done_button).performClick();
        List<RecipientEntry> chips = entry.getRecipientEntries();
        assertEquals(1, chips.size());
        assertEquals("bob@example.com", chips.get(0).getDestination());

        ((EditText) view.findViewById(R.id.message)).setText("Look");
        view.findViewById(R.id.share_button).performClick();
        idle(done);
        assertTrue("the share reports back", done[0]);
        assertTrue(errors == null || errors.isEmpty());
        List<JSONObject> recipients = CloudStandIn.shareRecipients(mediaId);
        assertEquals(1, recipients.size());
        assertEquals("bob@example.com", recipients.get(0).optString("email"));
    }

    @Test
    public void shareWithNoRecipientIsRefused() throws Exception {
        assertTrue(!view.findViewById(R.id.share_button).isEnabled());
        view.findViewById(R.id.share_button).performClick();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!done[0]);
        assertTrue(CloudStandIn.shareRecipients(mediaId).isEmpty());
    }
}
