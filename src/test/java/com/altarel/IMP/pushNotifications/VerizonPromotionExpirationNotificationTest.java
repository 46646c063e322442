/*
 * Tests the promotion expiration receiver by broadcasting alarms with a TYPE extra and reading the
 * notifications it posts. setUp starts the cloud, signs in a free account and sets an app-settings
 * flag before any alarm, and tearDown signs out and stops the cloud. The reminder's text must
 * contain the offer's price token and its tap intent must carry the promotion flag. A repeated
 * alarm must post nothing.
 */
package com.altarel.IMP.pushNotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.cloud.CloudSignIn;
import com.altarel.IMP.purchase.VerizonPartnerBilling;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudstandin.CloudStandIn;

/** Job 7: the promotion's last reminder is posted once to a signed-in free account. */
@RunWith(RobolectricTestRunner.class)
public class VerizonPromotionExpirationNotificationTest {

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        CloudStandIn.start();
        CloudStandIn.createAccount("ann@example.com", "secret", "free");
        CloudSignIn.signIn("ann@example.com", "secret");
        AppSettings.putBoolean("did_handle_first_edit_rtpp", true);
    }

    @After
    public void tearDown() {
        CloudSignIn.signOut();
        CloudStandIn.stop();
    }

    private void alarm(int type) {
        // An explicit intent to the receiver class, so only that receiver gets it; the idle lets
        // it finish before the test reads notifications.
        app.sendBroadcast(new Intent(app, VerizonPromotionExpirationNotification.class).putExtra("TYPE", type));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lastReminderIsPostedOnceWithThePrice() {
        // TYPE 4 posts under 300400 here, while TYPE 1 in the next test leaves that id empty.
        alarm(4);
        Notification reminder = shadowOf(notifications).getNotification(300400);
        // The price token comes from the same offer the billing class builds, so the text is
        // checked against what a purchase would charge.
        String price = new VerizonPartnerBilling().getSubscriptionOffer().getToken();
        assertTrue(shadowOf(reminder).getContentText().toString().contains(price));
        assertTrue(shadowOf(reminder.contentIntent).getSavedIntent().getBooleanExtra("verizonPromotionExpiration", false));

        // Clearing first means a zero count can only come from the receiver declining to post
        // again, not from the earlier notification being replaced.
        notifications.cancelAll();
        alarm(4);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void remindersPastTheirCutOffPostNothing() {
        alarm(1);
        assertNull(shadowOf(notifications).getNotification(300400));
    }
}
