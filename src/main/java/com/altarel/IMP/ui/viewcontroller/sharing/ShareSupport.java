package com.altarel.IMP.ui.viewcontroller.sharing;

import android.content.Intent;

import com.altarel.IMP.ui.application.App;

/**
 * Whether the platform can share a photo: some activity takes an image sent with ACTION_SEND.
 */
public final class ShareSupport {
    private ShareSupport() {
    }

    public static boolean isAvailable() {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/*");
        return !App.getInstance().getPackageManager().queryIntentActivities(send, 0).isEmpty();
    }
}
