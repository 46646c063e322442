package com.altarel.IMP.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A send report from SmsManager reaches the app as a tracked "message sent" event with its outcome. */
@RunWith(RobolectricTestRunner.class)
public class SmsSentBroadcastReceiverTest {

    @Test
    public void radioOffReportIsTrackedAsThatFailureForTheRecipient() {
        Application app = RuntimeEnvironment.getApplication();
        final SmsResultNotifier[] tracked = new SmsResultNotifier[1];
        NotificationObserver observer = new NotificationObserver() {
            @Override
            public void handleNotification(String notification, Object data, Object sender) {
                tracked[0] = (SmsResultNotifier) data;
            }
        };
        NotificationCenter.getInstance().addObserver(observer, "activity.sms_api.message_sent");

        Intent report = new Intent(app, SmsSentBroadcastReceiver.class);
        report.putExtra("smsmanagersender.sms.intent.recipient.key", "+15551234567");
        app.sendOrderedBroadcast(report, null, null, null, SmsManager.RESULT_ERROR_RADIO_OFF, null, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull("the send report is tracked", tracked[0]);
        assertEquals(SmsResultBroadcastReceiver.SendingResult.SMS_ERROR_RADIO_OFF, tracked[0].getResult());
        assertEquals("+15551234567", tracked[0].getRecipient());
        NotificationCenter.getInstance().removeObserver(observer, "activity.sms_api.message_sent");
    }
}
