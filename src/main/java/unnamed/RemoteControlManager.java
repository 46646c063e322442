/*
 * Keeps playback controls outside the app in step with cast playback: an ongoing notification with
 * play and pause buttons, and lock-screen controls through RemoteControlClient. update() registers
 * the media-button receiver and client on first use, reposts the notification, then pushes state
 * and metadata to the client. dismiss() cancels the notification, unregisters both and drops the
 * references, so the next update() registers from scratch. Public methods are synchronized on the
 * instance, and the active flag records whether controls are shown.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.altarel.IMP.chromecast.RemoteControlBroadcastReceiver;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.Home;
import com.altarel.RealPlayerCloud.R;

final public class RemoteControlManager {

    // notification id associated with the media session
    private static final int MEDIA_NOTIFICATION_ID = 0xff0000; // = 16,711,680

    // the remote control client registered with the audio manager is used for lock screen controls,
    // the ongoing notification is used to control media playback when the app is not in the foreground
    private AudioManager audioManager;
    /**
     * Target for the system media-button broadcast and for the notification's play and pause
     * intents; set by registerControls and cleared by dismiss.
     */
    private ComponentName receiverName;
    /**
     * Non-null only between registerControls and dismiss; updateLockScreenControls dereferences
     * it, so update() must register first.
     */
    private RemoteControlClient remoteControlClient;
    /**
     * True from a completed update() until dismiss(); dismiss does nothing while it is false.
     */
    private boolean active;

    private void updateLockScreenControls(String title, String subtitle, Bitmap image, boolean playing) {
        // Playback state is pushed on every call, but metadata is only rewritten while playing.
        remoteControlClient.setPlaybackState(playing ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
        if (playing) {
            // Passing true starts from empty metadata, so any key not put below is cleared.
            RemoteControlClient.MetadataEditor ed = remoteControlClient.editMetadata(true);

            // Artist and author are blanked, and the subtitle rather than the title becomes the
            // lock-screen title.
            ed.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "");
            ed.putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, "");
            ed.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, subtitle);

            if (image != null) {
                // A recycled Bitmap would throw when used, so it is skipped with a debug log and
                // the rest of the metadata still applies.
                if (image.isRecycled()) {
                    AppLog.debug("RP-ChromeCast", "RemoteControlManager.updateLockScreenControls: Suppressed RECYCLED BITMAP exception!");
                } else {
                    ed.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, image);
                }
            }

            ed.apply();
        }
    }

    private void registerControls() {
        // audioManager doubles as the registered marker: only the first call after construction or
        // dismiss() registers anything.
        if (null == audioManager) {
            App root = App.getInstance();
            Context context = root.getActivity();

            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            receiverName = new ComponentName(context, RemoteControlBroadcastReceiver.class);
            audioManager.registerMediaButtonEventReceiver(receiverName);

            Intent mediaIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaIntent.setComponent(receiverName);
            // The client sends this explicit broadcast to RemoteControlBroadcastReceiver for media
            // button presses.
            PendingIntent mbr = PendingIntent.getBroadcast(context, 0, mediaIntent, 0);

            remoteControlClient = new RemoteControlClient(mbr);
            audioManager.registerRemoteControlClient(remoteControlClient);
            remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                    RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);
        }
    }

    private void updateOngoingNotificationControls(String title, String subtitle, Bitmap image, boolean playing) {
        App root = App.getInstance();
        Context context = root.getActivity();

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.chromecast_notification_layout);
        remoteViews.setTextViewText(R.id.title, title);
        remoteViews.setTextViewText(R.id.message, subtitle);

        // set up the play and pause mediasession buttons
        Intent playIntent = new Intent("com.altarel.intent.action.MEDIA_PLAY_BUTTON");
        // Explicit component so the broadcast reaches only this receiver; receiverName comes from
        // registerControls, which must run first.
        playIntent.setComponent(receiverName);

        Intent pauseIntent = new Intent("com.altarel.intent.action.MEDIA_PAUSE_BUTTON");
        pauseIntent.setComponent(receiverName);

        // Both use request code 0 but differ by action, so they stay separate PendingIntents;
        // FLAG_UPDATE_CURRENT updates an existing one in place.
        remoteViews.setOnClickPendingIntent(R.id.pause_button, PendingIntent.getBroadcast(context, 0, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        remoteViews.setOnClickPendingIntent(R.id.play_button, PendingIntent.getBroadcast(context, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Exactly one of the two buttons is visible: pause while playing, play while paused.
        if (playing) {
            remoteViews.setViewVisibility(R.id.play_button, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.pause_button, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.play_button, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.pause_button, View.INVISIBLE);
        }
        // Only play and pause are offered here, so the layout's disconnect button stays hidden.
        remoteViews.setViewVisibility(R.id.dc_button, View.GONE);

        if (image != null) {
            if (image.isRecycled()) {
                AppLog.debug("RP-ChromeCast", "RemoteControlManager.updateOngoingNotificationControls: Suppressed RECYCLED BITMAP exception!");
            } else {
                remoteViews.setImageViewBitmap(R.id.image, image);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icn_chromecast_white);

        // Tapping the notification returns to Home, reusing an instance already on top rather than
        // stacking a new one.
        Intent intent = new Intent(App.getInstance().getActivity(), Home.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The builder sets only the small icon; the content view and tap intent are assigned on
        // the built Notification.
        Notification notification = builder.build();

        notification.contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentView = remoteViews;

        // notification is an ongoing event
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        // notification shows the device lights
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        // finally post the notification
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id makes each post replace the previous notification instead of adding
        // another.
        nm.notify(MEDIA_NOTIFICATION_ID, notification);

    }

    private void unregisterControls() {
        // Failures are printed and swallowed so dismiss() still clears its references afterwards.
        try {
            if (audioManager != null && remoteControlClient != null) {
                remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                audioManager.unregisterRemoteControlClient(remoteControlClient);
                audioManager.unregisterMediaButtonEventReceiver(receiverName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelNotification() {
        // Same print-and-swallow handling, so a failed cancel does not stop unregistering.
        try {
            App root = App.getInstance();
            Context c = root.getActivity();
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(MEDIA_NOTIFICATION_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void dismiss() {
        // Repeated calls are no-ops until update() marks the manager active again.
        if (active) {
            AppLog.debug("RP-ChromeCast", "RemoteControlManager.dismiss");
            cancelNotification();
            unregisterControls();
            // drop all references (just in case)
            audioManager = null;
            receiverName = null;
            remoteControlClient = null;
            active = false;
        }
    }

    public synchronized void update(String title, String subtitle, Bitmap image, boolean playing) {

        // Must come first: the notification intents and the lock-screen update use receiverName
        // and remoteControlClient set here.
        registerControls();

        AppLog.debug("RP-ChromeCast", "RemoteControlManager.update title: " + title + " isPlaying: " + playing);

        updateOngoingNotificationControls(title, subtitle, image, playing);
        updateLockScreenControls(title, subtitle, image, playing);

        // Set only after both surfaces were updated; if either throws, the flag keeps its previous
        // value.
        active = true;
    }

    public synchronized boolean isActive() {
        return active;
    }

}
