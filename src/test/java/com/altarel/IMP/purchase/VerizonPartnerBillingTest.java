/*
 * Tests that a partner subscription bought through the billing class is refused until CloudStandIn
 * links the account's phone line to the carrier, and is then granted. setUp starts the cloud,
 * creates and signs in a free account, grants phone-state access and stores the line number, and
 * tearDown signs out and stops the cloud. buy runs one purchase on the test thread by idling the
 * main looper until the handler reports a result, answering the ZIP prompt on the way. Each
 * purchase therefore needs a running cloud and a signed-in user.
 */
package com.altarel.IMP.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.cloud.CloudSignIn;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.purchase.ZipPromptController;
import com.altarel.RealPlayerCloud.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudstandin.CloudStandIn;

/** Job 5: the carrier's plan is billed to the phone line only once the partner accepts that line (set by the test). */
@RunWith(RobolectricTestRunner.class)
public class VerizonPartnerBillingTest {

    /**
     * The same number is stored as the phone's subscriber id in setUp and later registered with
     * the carrier, so the two must match for the second purchase to succeed.
     */
    private static final String LINE = "5550100";
    private String userId;

    @Before
    public void setUp() throws Exception {
        CloudStandIn.start();
        userId = CloudStandIn.createAccount("ann@example.com", "secret", "free");
        // Grants the permission on the shadowed application, so any later permission check the app
        // makes for phone state reports it as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AppSettings.putString("option_subscriber_id", LINE); // the phone's line
        CloudSignIn.signIn("ann@example.com", "secret");
        OpenHome.start();
    }

    @After
    public void tearDown() {
        CloudSignIn.signOut();
        CloudStandIn.stop();
    }

    /** Runs the subscription purchase, entering the ZIP code when the prompt asks, and returns its result. */
    private static int buy(VerizonPartnerBilling billing) throws InterruptedException {
        // An array lets the anonymous handler write the result back; -1 means the purchase has not
        // finished, which is what the wait loop below checks.
        final int[] result = { -1 };
        billing.executePurchase(billing.getSubscriptionOffer(), new BillingChannel.PurchaseFinishedHandler() {
            @Override
            public void onPurchaseFinished(int resultCode) {
                result[0] = resultCode;
            }
        });
        boolean zipEntered = false;
        // Polls at most 200 times with 50 ms sleeps, so a purchase that never reports gives up
        // after about 10 seconds and returns -1, which then fails the caller's equality check.
        for (int i = 0; i < 200 && result[0] == -1; i++) {
            Thread.sleep(50);
            // Robolectric's paused main looper runs queued tasks only when idled, so any dialog or
            // callback the purchase posts appears only after this call.
            shadowOf(Looper.getMainLooper()).idle();
            // The ZIP is entered only once, on the first round where the active dialog is the ZIP
            // prompt, so a prompt still showing on later rounds is not submitted again.
            if (!zipEntered && ViewController.getActiveDialog() instanceof ZipPromptController) {
                View prompt = ViewController.getActiveDialog().getContentView();
                ((EditText) prompt.findViewById(R.id.zip_code)).setText("94107");
                prompt.findViewById(R.id.zip_submit).performClick();
                zipEntered = true;
            }
        }
        // Every purchase is expected to ask for a ZIP, including the refused one, so a flow that
        // skips the prompt fails here.
        assertTrue(zipEntered);
        return result[0];
    }

    @Test
    public void partnerPlanIsRefusedUntilTheLineCanBeBilled() throws Exception {
        VerizonPartnerBilling billing = new VerizonPartnerBilling();
        String productId = billing.getSubscriptionOffer().resolveProductId();
        // The plan is registered under the product id the offer resolves to, so the entitlement
        // checks below look up that same id.
        CloudStandIn.addPartnerPlan("verizon", "verizonbilling", productId);

        assertEquals(7, buy(billing)); // the user is not eligible: nothing is billed
        assertFalse(new CloudPurchaseClient().getEntitlements(userId).contains(productId));

        // Linking the line stored in setUp is the only change between the two purchases, so it
        // alone accounts for the different result codes.
        CloudStandIn.setCarrierLine("verizon", LINE);
        assertEquals(0, buy(billing));
        assertTrue(new CloudPurchaseClient().getEntitlements(userId).contains(productId));
    }
}
