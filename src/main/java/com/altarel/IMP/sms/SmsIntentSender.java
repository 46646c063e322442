package com.altarel.IMP.sms;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.altarel.IMP.medialibrary.MediaEntity;

/** Hands the share text and recipients to the messaging app, which the person sends from. */
public class SmsIntentSender extends SmsSender {
    public SmsIntentSender(MediaEntity media) {
        super(media);
    }

    @Override
    public void send() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(";", recipients)));
        intent.putExtra("sms_body", shareText);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
