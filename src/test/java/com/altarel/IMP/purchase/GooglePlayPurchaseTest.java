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
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseOutOfSpace;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseViewController;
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

    /**
     * The product id used as the store SKU and checked in the entitlements.
     */
    private static final String PREMIUM_MONTHLY = "rpc.prem.googleplay.monthly.3.99";
    /**
     * The id createAccount returns. It ties a store purchase to the account and is used to look up
     * entitlements.
     */
    private String userId;

    /** Signs in the way the sign-in screen does: the cloud device's connect with name and password. */
    @Before
    public void setUp() throws Exception {
        CloudStandIn.start();
        // Cleared first so a purchase recorded by an earlier test cannot unlock premium here.
        InAppBillingStandIn.clearPurchases();
        userId = CloudStandIn.createAccount("ann@example.com", "secret", "free");
        // signIn returns null on success, per this assertion.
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
        // The account's plan_type, or an empty string if it has none.
        return CloudStandIn.account("ann@example.com").optString("plan_type");
    }

    @Test
    public void unpaidAccountIsRefusedPremiumAndTheUpsellShows() throws Exception {
        // The store reports nothing bought: the billing check adds no plan.
        GooglePlayPurchase.getInstance().onServiceConnected(InAppBillingStandIn.COMPONENT, new InAppBillingStandIn());
        // A fixed pause, because when nothing is expected to change there is no value to poll for.
        Thread.sleep(300);
        assertFalse(UIUtils.isPremiumUser());
        assertEquals("free", plan());

        // A premium feature (here Chromecast playback, trigger 7) asks first, then opens its purchase screen.
        OpenHome.start();
        new PurchaseFlow(7, null).start();
        // Idling runs the posted work that puts the prompt dialog up.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AlertPresenter prompt = (AlertPresenter) ViewController.getActiveDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.premium_trigger_chromecast), prompt.getTitle().toString());

        // Child 2 of the prompt's view holds its buttons. Clicking the first one leads to the
        // purchase screen, as the next assertion checks.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) prompt.getView()).getChildAt(2);
        buttons.getChildAt(0).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ViewController.getActiveDialog() instanceof PurchaseChromecast);
    }

    @Test
    public void purchaseSetByTheTestUnlocksPremium() throws Exception {
        // The purchase is recorded as a subscription for this app's package, with userId as the
        // last argument, linking it to the account.
        InAppBillingStandIn.setPurchase(RuntimeEnvironment.getApplication().getPackageName(), PREMIUM_MONTHLY, "subs", userId);

        GooglePlayPurchase.getInstance().onServiceConnected(InAppBillingStandIn.COMPONENT, new InAppBillingStandIn());
        // Polls up to 100 times, 50 ms apart (about 5 seconds), until the plan turns premium.
        for (int i = 0; i < 100 && !"premium".equals(plan()); i++) {
            Thread.sleep(50);
        }

        assertEquals("premium", plan());
        assertTrue(new CloudPurchaseClient().getEntitlements(userId).contains(PREMIUM_MONTHLY));
    }

    @Test
    public void aPlanWithAReceiptTheStoreNeverIssuedIsRefused() throws Exception {
        // A receipt whose purchase token the store never issued.
        SubscriptionPurchase plan = new SubscriptionPurchase();
        plan.setProductId(PREMIUM_MONTHLY);
        plan.setOrderId("GPA.1");
        plan.setPurchaseToken("not-a-store-token");
        plan.setBillingRecurrence("monthly");
        try {
            new CloudPurchaseClient().addPlan(plan, userId);
            // An AssertionError is not a RequestFailedException, so it escapes the catch and fails
            // the test.
            throw new AssertionError("the cloud took a receipt the store never issued");
        } catch (RequestFailedException expected) {
            // The refusal comes back as an HTTP 403, and its message carries the code.
            assertTrue(expected.getMessage(), expected.getMessage().contains("403"));
        }
        assertEquals("free", plan());
        assertFalse(new CloudPurchaseClient().getEntitlements(userId).contains(PREMIUM_MONTHLY));
    }

    @Test
    public void upgradeNowOnTheOutOfSpaceScreenAsksTheStore() throws Exception {
        // the cloud sells its plans to the free account (nothing set up here); the store answers unpaid
        final java.util.List<String> asked = new java.util.ArrayList<String>();
        OpenHome.start();
        // This anonymous subclass records the SKU, then answers as the base billing object does.
        GooglePlayPurchase.getInstance().onServiceConnected(InAppBillingStandIn.COMPONENT, new InAppBillingStandIn() {
            @Override
            public android.os.Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                asked.add(sku);
                return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
            }
        });
        // -1 means the finish listener has not been called yet.
        final int[] result = { -1 };
        new PurchaseFlow(1, new PurchaseViewController.PurchaseFinishListener() {
            @Override
            public void purchaseViewDidFinish(int r) {
                result[0] = r;
            }
        }).start();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AlertPresenter prompt = (AlertPresenter) ViewController.getActiveDialog();
        ((ViewGroup) ((ViewGroup) prompt.getView()).getChildAt(2)).getChildAt(0).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ViewController screen = ViewController.getActiveDialog();
        assertTrue(screen instanceof PurchaseOutOfSpace);

        // Presses the button inside the monthly offer.
        screen.getView().findViewById(R.id.monthly_offer).findViewById(R.id.button).performClick();
        // Polls up to 100 times, 50 ms apart, idling the main looper each round, until the
        // listener reports a result.
        for (int i = 0; i < 100 && result[0] == -1; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // the store was asked for the offer's product; it opened no buy screen and the account stays free
        GooglePlayPurchase.getInstance().onServiceDisconnected(InAppBillingStandIn.COMPONENT);
        // On failure, the message shows the recorded SKUs and the result.
        assertEquals(asked + " " + result[0], 1, asked.size());
        assertEquals(2, result[0]);
        assertEquals("free", plan());
    }
}
