package com.altarel.IMP.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.ViewGroup;

import com.android.vending.billing.InAppBillingStandIn;
import com.altarel.IMP.device.cloud.CloudSignIn;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseChromecast;
import com.altarel.RealPlayerCloud.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import cloudstandin.CloudStandIn;

/** Job 5: an unpaid account gets no premium and is offered the upsell; a purchase the store reports
 * (set by the test) unlocks it. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayPurchaseTest {

    private static final String PREMIUM_MONTHLY = "rpc.prem.googleplay.monthly.3.99";
    private String userId;

    /** Signs in the way the sign-in screen does: the cloud device's connect with name and password. */
    @Before
    public void setUp() throws Exception {
        CloudStandIn.start();
        InAppBillingStandIn.clearPurchases();
        userId = CloudStandIn.createAccount("ann@example.com", "secret", "free");
        assertNull(CloudSignIn.signIn("ann@example.com", "secret"));
        assertTrue(UIUtils.isUserSignedIn());
    }

    @After
    public void tearDown() {
        InAppBillingStandIn.clearPurchases();
        CloudSignIn.signOut();
        CloudStandIn.stop();
    }

    private static String plan() {
        return CloudStandIn.account("ann@example.com").optString("plan_type");
    }

    @Test
    public void unpaidAccountIsRefusedPremiumAndTheUpsellShows() throws Exception {
        // The store reports nothing bought: the billing check adds no plan.
        GooglePlayPurchase.getInstance().onServiceConnected(InAppBillingStandIn.COMPONENT, new InAppBillingStandIn());
        Thread.sleep(300);
        assertFalse(UIUtils.isPremiumUser());
        assertEquals("free", plan());

        // A premium feature (here Chromecast playback, trigger 7) asks first, then opens its purchase screen.
        OpenHome.start();
        new PurchaseFlow(7, null).start();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AlertPresenter prompt = (AlertPresenter) ViewController.getActiveDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.premium_trigger_chromecast), prompt.getTitle().toString());

        ViewGroup buttons = (ViewGroup) ((ViewGroup) prompt.getView()).getChildAt(2);
        buttons.getChildAt(0).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ViewController.getActiveDialog() instanceof PurchaseChromecast);
    }

    @Test
    public void purchaseSetByTheTestUnlocksPremium() throws Exception {
        InAppBillingStandIn.setPurchase(RuntimeEnvironment.getApplication().getPackageName(), PREMIUM_MONTHLY, "subs", userId);

        GooglePlayPurchase.getInstance().onServiceConnected(InAppBillingStandIn.COMPONENT, new InAppBillingStandIn());
        for (int i = 0; i < 100 && !"premium".equals(plan()); i++) {
            Thread.sleep(50);
        }

        assertEquals("premium", plan());
        assertTrue(new CloudPurchaseClient().getEntitlements(userId).contains(PREMIUM_MONTHLY));
    }
}
