/*
 * Splits the share text with the platform SmsManager and sends it to each recipient in turn. All
 * recipients are registered with SmsMessagingResultHandler under one fresh message uid before
 * anything is sent. Each part of each message gets its own sent and delivered PendingIntents,
 * which carry the recipient and the uid back to the report receivers.
 */
package com.altarel.IMP.sms;

import android.app.PendingIntent;
import android.content.Intent;
import android.telephony.SmsManager;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.action.share.publicshare.SmsMessagingResultHandler;

import java.util.ArrayList;

/**
 * Sends the share text itself through SmsManager, one (multipart) message per recipient. The sent
 * and delivered reports come back to SmsSentBroadcastReceiver and SmsDeliveredBroadcastReceiver with
 * the recipient and message uid.
 */
public class SmsManagerSender extends SmsSender {
    /**
     * Static and pre-incremented, so uids keep counting across senders and the first send gets uid
     * 1.
     */
    private static int messageUidCounter = 0;
    /**
     * Gives every PendingIntent its own request code, because extras do not count when the system
     * matches PendingIntents. With a shared code, FLAG_UPDATE_CURRENT would reuse one intent and
     * overwrite its recipient and uid.
     */
    private static int requestCodeCounter = 0;

    public SmsManagerSender(MediaEntity media) {
        super(media);
    }

    public String getShareText() {
        return shareText;
    }

    @Override
    public void send() {
        // Returns before a uid is taken, so nothing is registered when there is no text or no
        // recipient.
        if (shareText == null || recipients.isEmpty()) {
            return;
        }
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> parts = smsManager.divideMessage(shareText);
        int messageUid = ++messageUidCounter;
        // Registered once, before the loop, so the handler knows every recipient of this uid
        // before any report arrives.
        SmsMessagingResultHandler.getInstance().addPendingRecipients(messageUid, recipients);
        for (String recipient : recipients) {
            ArrayList<PendingIntent> sent = new ArrayList<PendingIntent>();
            ArrayList<PendingIntent> delivered = new ArrayList<PendingIntent>();
            // Makes one sent and one delivered intent per part; for example, a three-part text to
            // two recipients creates twelve PendingIntents.
            for (int i = 0; i < parts.size(); i++) {
                sent.add(report(SmsSentBroadcastReceiver.class, recipient, messageUid, i));
                delivered.add(report(SmsDeliveredBroadcastReceiver.class, recipient, messageUid, i));
            }
            if (parts.size() > 1) {
                smsManager.sendMultipartTextMessage(recipient, null, parts, sent, delivered);
            } else {
                // For a single part, the whole text goes through sendTextMessage with only the
                // first pair of intents.
                smsManager.sendTextMessage(recipient, null, shareText, sent.get(0), delivered.get(0));
            }
        }
    }

    private PendingIntent report(Class<?> receiver, String recipient, int messageUid, int part) {
        Intent intent = new Intent(context, receiver);
        intent.putExtra("smsmanagersender.sms.intent.recipient.key", recipient);
        intent.putExtra("smsmanagersender.sms.intent.messageuid.key", messageUid);
        return PendingIntent.getBroadcast(context, ++requestCodeCounter, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
