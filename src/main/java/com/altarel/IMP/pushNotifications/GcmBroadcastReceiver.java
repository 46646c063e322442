package com.altarel.IMP.pushNotifications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.altarel.util.Logger;

/**
 * Listener for broadcast from Google GCM server.
 * The intent is handed off to an intent service for wakeful processing.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    /**
     * Hands the broadcast to GcmWakefulService while holding a wake lock; the service releases it
     * through completeWakefulIntent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i("RP-PushNotifications", "GcmBroadcastReceiver.onReceive");

        // start the intent service that will handle the notification
        ComponentName comp = new ComponentName(context.getPackageName(), GcmWakefulService.class.getName());
        // Setting the component makes the intent explicit, so the same extras reach the service in
        // this package.
        startWakefulService(context, (intent.setComponent(comp)));
    }
}
