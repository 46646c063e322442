/*
 * Drives SmsSentBroadcastReceiver with ordered broadcasts under Robolectric and checks two
 * outcomes. First, a result code reaches NotificationCenter observers as an SmsResultNotifier
 * carrying the recipient. Second, a report for the single recipient of an SmsManagerSender send
 * brings up the full-success toast. Each test runs the main looper after broadcasting, because
 * delivery waits there. The second test also registers a proxy ISms binder so that SmsManager can
 * send on the host.
 */
package com.altarel.IMP.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.android.internal.telephony.ISms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

/**
 * A send report from SmsManager reaches the app as a tracked "message sent" event with its outcome;
 * once every recipient of a send has a report, the outcome is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsSentBroadcastReceiverTest {

    @Test
    public void radioOffReportIsTrackedAsThatFailureForTheRecipient() {
        Application app = RuntimeEnvironment.getApplication();
        // A one-slot array lets the anonymous observer hand the delivered SmsResultNotifier back
        // to the test body, since captured locals must be effectively final.
        final SmsResultNotifier[] tracked = new SmsResultNotifier[1];
        NotificationObserver observer = new NotificationObserver() {
            @Override
            public void handleNotification(String notification, Object data, Object sender) {
                tracked[0] = (SmsResultNotifier) data;
            }
        };
        // The observer is registered before the broadcast so the event cannot be missed; it is
        // removed at the end so it does not stay attached for later tests.
        NotificationCenter.getInstance().addObserver(observer, "activity.sms_api.message_sent");

        Intent report = new Intent(app, SmsSentBroadcastReceiver.class);
        // This extra names the recipient, and the tracked notifier's getRecipient() must echo it.
        report.putExtra("smsmanagersender.sms.intent.recipient.key", "+15551234567");
        // An ordered broadcast with an initial result code is how SmsManager reports an outcome;
        // the assertions expect RESULT_ERROR_RADIO_OFF mapped to SMS_ERROR_RADIO_OFF.
        app.sendOrderedBroadcast(report, null, null, null, SmsManager.RESULT_ERROR_RADIO_OFF, null, null);
        // The broadcast is queued on the paused main looper, so without idle() the observer would
        // not have run yet.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull("the send report is tracked", tracked[0]);
        assertEquals(SmsResultBroadcastReceiver.SendingResult.SMS_ERROR_RADIO_OFF, tracked[0].getResult());
        assertEquals("+15551234567", tracked[0].getRecipient());
        NotificationCenter.getInstance().removeObserver(observer, "activity.sms_api.message_sent");
    }

    @Test
    public void theSentReportOfTheOnlyRecipientShowsTheShareSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the phone's SMS service, which this host lacks, names subscription 1 for texts (looked up
        // anew each time, so later tests do not keep it)
        TelephonyManager.disableServiceHandleCaching();
        // The proxy answers asBinder with a fresh Binder, getPreferredSmsSubscription with 1,
        // every boolean method with false and everything else with null.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[] {ISms.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? new Binder()
                        : method.getName().equals("getPreferredSmsSubscription") ? (Object) 1
                        : method.getReturnType() == boolean.class ? (Object) false : null));
        MediaItem photo = new MediaItem();
        photo.setTitle("Beach");
        photo.setMediaType(0x10000);
        SmsManagerSender sender = new SmsManagerSender(photo);
        sender.addRecipient("+15551234567");
        sender.sendMessage("http://127.0.0.1/share/abc");
        sender.send();

        // The shadow records the last text sent, and its sent PendingIntent is what fires once the
        // text leaves.
        PendingIntent sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent();
        // Firing the saved intent with RESULT_OK gives the only recipient its report, which
        // completes the send.
        app.sendOrderedBroadcast(shadowOf(sent).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.sms_notification_full_success), ShadowToast.getTextOfLatestToast());
        // Turns service-handle caching back on for later tests.
        TelephonyManager.enableServiceHandleCaching();
    }
}
