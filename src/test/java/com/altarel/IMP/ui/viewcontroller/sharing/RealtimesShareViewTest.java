/*
 * Exercises the share view that EntityDetails shows for one media item, against the CloudStandIn
 * server with a signed-in account that owns the item. setUp creates the account and a photo record
 * and signs in. It then shows the details for an item carrying the server's media id and lays the
 * view out at 480 by 800. Most tests type a recipient, press done to make a chip, press share, and
 * then poll the server or the chip with the main looper idled between rounds. tearDown signs out
 * and stops the server.
 */
package com.altarel.IMP.ui.viewcontroller.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import android.ex.chips.ContactsRecipientEditTextView;
import android.ex.chips.RecipientEntry;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.CloudSignIn;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.AppStart;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.IMP.ui.viewcontroller.details.EntityDetails;
import com.altarel.RealPlayerCloud.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import cloudstandin.CloudStandIn;

/** Job 1, from the share flow's last step: a typed address becomes a chip and the share reaches the cloud with that recipient; no recipient, no share. */
@RunWith(RobolectricTestRunner.class)
public class RealtimesShareViewTest {

    /**
     * The id the server returned for the photo; both the item and the share-recipient checks use
     * it.
     */
    private String mediaId;
    private RealtimesShareView view;
    /**
     * Kept so tests can check whether the share step is still shown modally and can reread its
     * entities.
     */
    private EntityDetails details;

    @Before
    public void setUp() throws Exception {
        CloudStandIn.start();
        CloudStandIn.createAccount("ann@example.com", "secret", "free");
        // The server stores a photo record for the account and returns its id.
        mediaId = CloudStandIn.addMedia("ann@example.com", new JSONObject(
                "{\"type\":\"photo\",\"media_type\":\"photo\",\"title\":\"Dog\",\"file_name\":\"dog.jpg\",\"file_size\":2048}"));
        Activity home = OpenHome.start();
        // signIn returns null on success; any other value fails setup.
        assertNull(CloudSignIn.signIn("ann@example.com", "secret"));

        MediaItem item = new MediaItem();
        // The item uses the server's id, so shares of this item can be read back under mediaId.
        item.setPersistentId(mediaId);
        item.setDeviceId(DeviceManager.getInstance().getDevice(8).getDeviceId());
        item.setTitle("Dog");
        item.setMediaType(0x10000);
        // the share flow's last step (ActionManager.showEntityDetails) shows the view
        details = EntityDetails.show(Collections.<MediaEntity>singleton(item), home);
        // Idling lets EntityDetails finish showing before its content view is read and cast to the
        // share view.
        shadowOf(Looper.getMainLooper()).idle();
        view = (RealtimesShareView) details.getContentView();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    @After
    public void tearDown() {
        CloudSignIn.signOut();
        CloudStandIn.stop();
    }

    @Test
    public void typedAddressBecomesAChipAndTheShareReachesTheCloud() throws Exception {
        ContactsRecipientEditTextView entry = (ContactsRecipientEditTextView) view.findViewById(R.id.receiver_entry);
        // Typed text becomes a recipient chip only when done is pressed; the check expects exactly
        // one chip whose destination is the typed text.
        entry.setText("bob@example.com");
        view.findViewById(R.id.done_button).performClick();
        List<RecipientEntry> chips = entry.getRecipientEntries();
        assertEquals(1, chips.size());
        assertEquals("bob@example.com", chips.get(0).getDestination());

        ((EditText) view.findViewById(R.id.message)).setText("Look");
        // Share can act here because a chip exists; the last test covers the case with no
        // recipient.
        view.findViewById(R.id.share_button).performClick();
        // the step closes as sending starts; the share request reaches the cloud on its own thread
        for (int i = 0; i < 1500 && (details.isShownModally() || CloudStandIn.shareRecipients(mediaId).isEmpty()); i++) {
            // Each of up to 1500 rounds sleeps 10 ms and idles the main looper, about 15 s in all.
            // The loop ends only when the step is closed and the server lists a recipient, because
            // the two finish separately.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("sharing closes the share step", !details.isShownModally());
        List<JSONObject> recipients = CloudStandIn.shareRecipients(mediaId);
        // Exactly one recipient record, and its email field is the typed address.
        assertEquals(1, recipients.size());
        assertEquals("bob@example.com", recipients.get(0).optString("email"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTypedNumberThatIsNoUserGoesToTheParticipantUpdateAsNew() throws Exception {
        // SEND_SMS is granted to the application before a phone number is entered as the
        // recipient.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        ContactsRecipientEditTextView entry = (ContactsRecipientEditTextView) view.findViewById(R.id.receiver_entry);
        entry.setText("+15551234567");
        view.findViewById(R.id.done_button).performClick();
        // A screenshot of the view with the number chip is saved under the given file name before
        // sharing.
        AppStart.screenshot(App.getInstance().getCurrentActivity(), "share_sms_number.png");
        view.findViewById(R.id.share_button).performClick();
        // the SMS send stores the new participant: its creation date is set as it goes to the library
        ShareParticipant created = entry.getRecipientEntries().get(0).getShareParticipant();
        // The chip's participant is reread in each round, since it may be null or not yet dated at
        // first. The loop stops once the participant exists and has a creation date, after about
        // 15 s at most.
        for (int i = 0; i < 1500 && (created == null || created.getCreationDate() == null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            created = entry.getRecipientEntries().get(0).getShareParticipant();
        }
        assertEquals("+15551234567", created.getPhoneNumber());
        assertNotNull(created.getCreationDate());
    }

    @Test
    public void aViewConfiguredWithNoSelectionListenerStillShares() throws Exception {
        // configure is called again with the details' entities, 1, and null for every other
        // argument, including the selection listener. Sharing must still reach the server.
        view.configure(new HashSet<MediaEntity>(details.getEntities()), 1, null, null, null, null);
        ContactsRecipientEditTextView entry = (ContactsRecipientEditTextView) view.findViewById(R.id.receiver_entry);
        entry.setText("bob@example.com");
        view.findViewById(R.id.done_button).performClick();
        view.findViewById(R.id.share_button).performClick();
        // Only the server is polled here; this test does not check whether the step closed.
        for (int i = 0; i < 1500 && CloudStandIn.shareRecipients(mediaId).isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, CloudStandIn.shareRecipients(mediaId).size());
    }

    @Test
    public void shareWithNoRecipientIsRefused() throws Exception {
        // With no chip the share button starts disabled, and the click below must change nothing.
        assertTrue(!view.findViewById(R.id.share_button).isEnabled());
        view.findViewById(R.id.share_button).performClick();
        // A fixed 300 ms wait and one idle give any send a chance to run. Then the checks require
        // that the step is still shown and that the server has no recipients.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(details.isShownModally());
        assertTrue(CloudStandIn.shareRecipients(mediaId).isEmpty());
    }
}
