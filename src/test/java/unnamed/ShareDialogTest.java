package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.device.cloud.CloudSignIn;
import com.altarel.IMP.ui.view.ShareRecipientEditTextView;
import com.altarel.RealPlayerCloud.R;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloudstandin.CloudStandIn;

/** Job 2: the older share action opens the share dialog; a typed contact gets the item shared through the cloud. */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

    private String mediaId;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        CloudSignIn.openHomeSignedInOlder();
        mediaId = CloudStandIn.addMedia("ann@example.com", new JSONObject(
                "{\"type\":\"photo\",\"media_type\":\"photo\",\"title\":\"Dog\",\"file_name\":\"dog.jpg\",\"file_size\":2048}"));
    }

    @After
    public void tearDown() {
        CloudSignIn.signOutOlder();
        CloudStandIn.stop();
    }

    @Test
    public void typedContactGetsTheItemSharedThroughTheCloud() throws Exception {
        MediaItem item = new MediaItem();
        item.setPersistentId(mediaId);
        item.setDeviceId("RPCLOUD");
        item.setTitle("Dog");
        item.setMediaType(0x10000);
        item.setPropertyValue(MediaItem.attributesKey, Integer.valueOf(8));
        final boolean[] ended = { false };
        MediaItemManager.getInstance().processItems(new SelectionSet(item), new OperationListener() {
            @Override
            public void onResult(MediaItemManager mgr, int operation, String name, List<MediaLibraryItem> completed,
                    List<MediaLibraryItem> notStarted, List<MediaLibraryItem> failed, List<Exception> exceptions) {
                ended[0] = true;
            }
        });
        idle();
        BaseDialog dialog = BaseDialog.getTopDialog();
        assertTrue(dialog instanceof ShareDialog);
        ShareRecipientEditTextView entry = (ShareRecipientEditTextView) dialog.getView().findViewById(R.id.sd_receiver_entry);
        entry.append("bob@example.com;");
        idle();
        dialog.getView().findViewById(R.id.sd_button_share).performClick();
        idle();
        assertTrue("closing the dialog ends the share action", ended[0]);
        for (int i = 0; i < 200 && CloudStandIn.shareRecipients(mediaId).isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        boolean bob = false;
        for (JSONObject recipient : CloudStandIn.shareRecipients(mediaId)) {
            bob |= "bob@example.com".equals(recipient.optString("email"));
        }
        assertTrue(bob);
    }
}
