package com.altarel.IMP.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.cloud.CloudEnvironment;
import com.altarel.IMP.device.cloud.ExternalLinkRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import cloudstandin.CloudStandIn;

/** Jobs 5 and 6: an unpaid account gets no premium; a purchase the store reports unlocks it. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayPurchaseTest {

    private static final String PREMIUM_MONTHLY = "rpc.prem.googleplay.monthly.3.99";
    private String userId;

    @Before
    public void setUp() {
        CloudStandIn.start();
        InAppBillingStandIn.clearPurchases();
        userId = CloudStandIn.createAccount("ann@example.com", "secret", "free");
        ExternalLinkRequest client = new ExternalLinkRequest(CloudEnvironment.getInstance().getApiHost(), "/v1", 8);
        assertEquals(200, client.login(new User("ann@example.com", "secret", "", "", "ann@example.com", true), null));
    }

    @After
    public void tearDown() {
        InAppBillingStandIn.clearPurchases();
        ExternalLinkRequest.clearSession();
        CloudStandIn.stop();
    }

    @Test
    public void unpaidAccountIsRefusedPremium() throws Exception {
        InAppBillingStandIn store = new InAppBillingStandIn();
        Bundle buy = store.getBuyIntent(3, RuntimeEnvironment.getApplication().getPackageName(), PREMIUM_MONTHLY, "subs", userId);
        // The store has nothing to sell here: no buy intent, so nothing is charged.
        assertEquals(InAppBillingStandIn.RESULT_BILLING_UNAVAILABLE, buy.getInt("RESPONSE_CODE"));
        assertFalse(new CloudPurchaseClient().getEntitlements(userId).contains(PREMIUM_MONTHLY));
        assertEquals("free", CloudStandIn.account("ann@example.com").optString("plan_type"));
    }

    @Test
    public void purchaseSetByTheTestUnlocksPremium() throws Exception {
        InAppBillingStandIn.setPurchase(RuntimeEnvironment.getApplication().getPackageName(), PREMIUM_MONTHLY, "subs", userId);

        GooglePlayPurchase.getInstance().onServiceConnected(InAppBillingStandIn.COMPONENT, new InAppBillingStandIn());
        for (int i = 0; i < 100 && !"premium".equals(CloudStandIn.account("ann@example.com").optString("plan_type")); i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("premium", CloudStandIn.account("ann@example.com").optString("plan_type"));
        assertTrue(new CloudPurchaseClient().getEntitlements(userId).contains(PREMIUM_MONTHLY));
    }
}
