package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altarel.IMP.device.cloud.CloudSignIn;
import com.altarel.IMP.ui.application.Home;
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

/** Job 2: cloud storage's get-more-space dialog invites a friend, and the referral reaches the cloud. */
@RunWith(RobolectricTestRunner.class)
public class GetMoreSpaceDialogTest {

    private Home home;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        home = CloudSignIn.openHomeSignedInOlder();
    }

    @After
    public void tearDown() {
        CloudSignIn.signOutOlder();
        CloudStandIn.stop();
    }

    @Test
    public void invitingAFriendSendsTheReferralToTheCloud() throws Exception {
        home.showSignInDialog(); // the side panel's cloud storage row
        idle();
        BaseDialog space = BaseDialog.getTopDialog();
        assertTrue(space instanceof GetMoreSpaceDialog);
        space.getView().findViewById(R.id.button_invite_friends).performClick();
        idle();

        BaseDialog invite = BaseDialog.getTopDialog();
        assertTrue(invite instanceof InviteContactsDialog);
        ShareRecipientEditTextView entry = (ShareRecipientEditTextView) invite.getView().findViewById(R.id.id_receiver_entry);
        entry.append("bob@example.com;");
        idle();
        assertEquals(1, entry.getRecipients().size());
        invite.getView().findViewById(R.id.id_button_invite).performClick();
        for (int i = 0; i < 200 && CloudStandIn.referrals("ann@example.com").isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        List<JSONObject> referrals = CloudStandIn.referrals("ann@example.com");
        assertEquals(1, referrals.size());
        assertTrue(referrals.get(0).toString(), referrals.get(0).toString().contains("bob@example.com"));
    }
}
