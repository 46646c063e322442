/*
 * Sends media-button broadcasts and a custom pause broadcast to the app's own package. It records,
 * in arrival order, which play or pause notifications the NotificationCenter posts to one observer
 * registered for both names.
 */
package com.altarel.IMP.chromecast;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;

import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * A media button pressed while casting reaches the app as a broadcast; the manifest's receiver
 * turns it into the play or pause command that the cast controller observes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RemoteControlBroadcastReceiverTest {

    /**
     * Filled as the broadcasts are handled, so the assertion checks order as well as count.
     */
    private final List<String> posted = new ArrayList<String>();
    private final NotificationObserver observer = new NotificationObserver() {
        @Override
        public void handleNotification(String notification, Object data, Object sender) {
            posted.add(notification);
        }
    };

    @Test
    public void mediaButtonsPostPlayAndPause() {
        NotificationCenter center = NotificationCenter.getInstance();
        // Registering the same observer under both names lets one list capture play and pause in
        // the order they were posted.
        center.addObserver(observer, "notification.rmc.play");
        center.addObserver(observer, "notification.rmc.pause");

        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        // The custom pause action carries no key event and must still post a third pause.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.altarel.intent.action.MEDIA_PAUSE_BUTTON").setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        // Robolectric queues sent broadcasts until the main looper runs; without this idle, posted
        // would stay empty.
        ShadowLooper.idleMainLooper();

        // Each press is one key-down and one key-up; only the key-down counts.
        assertEquals(java.util.Arrays.asList("notification.rmc.pause", "notification.rmc.play", "notification.rmc.pause"), posted);
    }

    private static void press(int keyCode) {
        // Each press sends ACTION_DOWN and then ACTION_UP, so only one of the two may post a
        // notification.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // setPackage limits delivery to this app's receivers, and the KeyEvent carrying the
            // action and key code is attached as EXTRA_KEY_EVENT.
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
        }
    }
}
