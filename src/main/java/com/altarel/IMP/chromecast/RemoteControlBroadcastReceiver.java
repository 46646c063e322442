/*
 * Turns media-button broadcasts into playback commands. A MEDIA_BUTTON key-down for play, pause or
 * play/pause, or one of the app's own play and pause actions, is posted by name through
 * NotificationCenter with this receiver as sender. The app's disconnect action instead closes the
 * cast mini player through ChromeController. Every action is logged first, and any other action or
 * key code does nothing more.
 */
package com.altarel.IMP.chromecast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import unnamed.AppLog;
import unnamed.ChromeController;
import com.altarel.util.NotificationCenter;

/**
 * Turns media-button intents into notification names posted through NotificationCenter, with this
 * receiver as the sender; the cast notification's X ends the cast.
 */
public class RemoteControlBroadcastReceiver extends BroadcastReceiver {
    /**
     * Any exception from posting is caught here, so onReceive carries on regardless of what
     * listeners do.
     */
    private void sendMediaCommand(String cmd) {
        try {
            NotificationCenter.getInstance().postNotification(cmd, null,
                    this);
        } catch (Exception e) {
            // Failures to post the command are ignored.
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        AppLog.debug("RP-ChromeCast", "RemoteControlBroadcastReceiver.OnReceive action: " + action);

        if ("android.intent.action.MEDIA_BUTTON".equals(action)) {
            try {

                Bundle bundle = intent.getExtras();
                // A missing extras bundle or key event throws a NullPointerException, which the
                // catch below prints, and no command is sent.
                KeyEvent event = (KeyEvent) bundle
                        .get("android.intent.extra.KEY_EVENT");
                // Only the press is acted on, so a press-and-release pair yields one command
                // rather than two.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            sendMediaCommand("notification.rmc.play");
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            sendMediaCommand("notification.rmc.pause");
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            sendMediaCommand("notification.rmc.toggle.pp");
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("com.altarel.intent.action.MEDIA_PLAY_BUTTON".equals(action)) {
            sendMediaCommand("notification.rmc.play");
        } else if ("com.altarel.intent.action.MEDIA_PAUSE_BUTTON".equals(action)) {
            sendMediaCommand("notification.rmc.pause");
        } else if ("com.altarel.intent.action.MEDIA_DISCONNECT_BUTTON".equals(action)) {
            ChromeController.getInstance().onMiniPlayerClosed(null, false, "Disconnect", false);
        }
    }
}
