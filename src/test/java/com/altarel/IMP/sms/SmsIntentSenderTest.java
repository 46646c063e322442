package com.altarel.IMP.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 3: an SMS share hands the link text to the messaging app for the recipients' numbers (the au
 * format; the SmsManager path needs the phone's SMS service, which Robolectric's SDK 35 lacks).
 */
@RunWith(RobolectricTestRunner.class)
public class SmsIntentSenderTest {

    @Test
    public void smsShareSendsTheLinkTextToTheNumbers() {
        MediaItem photo = new MediaItem();
        photo.setTitle("Beach");
        photo.setMediaType(0x10000);
        SmsIntentSender sender = new SmsIntentSender(photo);
        assertFalse(sender.addRecipient(""));
        assertTrue(sender.addRecipient("+15551234567"));
        assertTrue(sender.addRecipient("+15557654321"));
        sender.formatKddiMessage("http://127.0.0.1/share/abc");
        sender.send();

        Intent sent = shadowOf(App.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("smsto:+15551234567;+15557654321", sent.getData().toString());
        String text = sent.getStringExtra("sms_body");
        assertEquals(App.getInstance().getString(R.string.sms_share_photo_format_kddi_au, "http://127.0.0.1/share/abc"), text);
        assertTrue(text.contains("http://127.0.0.1/share/abc"));
    }
}
