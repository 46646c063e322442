package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.InAppBillingStandIn;
import com.altarel.IMP.ui.application.AppStart;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import cloudstandin.CloudStandIn;

/** Job 2: cloud storage's get-more-space dialog invites a friend, and the referral reaches the cloud. */
@RunWith(RobolectricTestRunner.class)
public class GetMoreSpaceDialogTest {

    private Home home;
    /** The products the app asked the store to sell. */
    private final List<String> asked = new java.util.ArrayList<String>();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        // the store's billing service the app binds to: it answers unpaid
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(InAppBillingStandIn.COMPONENT,
                new InAppBillingStandIn() {
                    @Override
                    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                        asked.add(sku);
                        return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
                    }
                });
        RuntimeEnvironment.setQualifiers("w480dp-h800dp"); // a phone's screen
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

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void goPremiumAsksTheStoreWhichAnswersUnpaid() throws Exception {
        ((SlidingMenu) home.findViewById(R.id.home_sliding_menu)).showMenu();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        View goPremium = Home.getMenuFragment(home).getView().findViewById(R.id.go_premium);
        assertEquals(View.VISIBLE, goPremium.getVisibility());

        goPremium.performClick();
        idle();
        // the store was asked for the premium subscription and opened no buy screen: the user stays free
        assertEquals(1, asked.size());
        assertTrue(asked.get(0), asked.get(0).startsWith("rpc.prem."));
        assertEquals(null, shadowOf(home).getNextStartedActivityForResult());
        assertEquals("free", CloudStandIn.account("ann@example.com").optString("plan_type"));
        assertEquals(View.VISIBLE, goPremium.getVisibility());
        AppStart.screenshot(home, "go_premium_unpaid.png");
    }
}
