/*
 * Keeps an ongoing notification with play, pause and disconnect controls for the media being cast,
 * and holds the service in the foreground while the app's Home screen is not visible. It registers
 * with the ChromecastManager singleton, whose status callbacks update the cached media state;
 * isSameMedia uses that cache to skip repeats. buildRemoteViews turns the cache into the
 * notification field, which updateNotification and onVisibilityChanged pass to startForeground.
 * Screen on and off broadcasts are forwarded to the manager. A session disconnect, or an idle
 * player while the app has no current activity, removes the notification and stops the service.
 */
package com.altarel.IMP.chromecast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gms.cast.MediaStatus;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.Home;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.Logger;

/**
 * This service is responsible for keeping the Chromecast session 'on' while the
 * user
 * is not actively using the app
 *
 */
public class ChromeCastNotificationService extends Service implements
        ChromecastManager.ChromecastListener {

    private final static String TAG = "RP-ChromeCast";

    /**
     * Singleton taken in onCreate and cleared in onDestroy after this service is removed as its
     * listener.
     */
    private ChromecastManager castManager;

    // components & receivers for handling the Ongoing Notifications feature
    private BroadcastReceiver screenReceiver;
    /**
     * Target component of the three button broadcasts built in buildRemoteViews.
     */
    private ComponentName playerComponent;

    // notifications-specific objects:
    private Notification notification;

    /**
     * The same id is used for cancel and startForeground, so the notification cancelled is the one
     * shown in the foreground.
     */
    private static int notificationId = 1;

    // cached data
    private MediaItem mediaItem;
    /**
     * playerState, mediaTitle and mediaItem hold the last status applied; isSameMedia compares
     * incoming statuses against them.
     */
    private int playerState;
    private String mediaTitle;
    private boolean isPlaying;
    /**
     * True while the service should be in the foreground, which is when the app's Home screen is
     * not visible; set in onCreate and onVisibilityChanged.
     */
    private boolean isForeground;

    /**
     * Cancels the ongoing notification.
     */
    private void cancelNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }

    /**
     * Rebuilds the notification from the cached media and does nothing while no media is known. A
     * build failure is only logged, and the foreground call then uses whatever the field still
     * holds from an earlier build.
     */
    private void updateNotification() {
        if (mediaItem == null) {
            return;
        }

        try {
            buildRemoteViews(isPlaying);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }

        // While the app is visible, the rebuilt notification is kept in the field but not shown;
        // onVisibilityChanged shows it once the app is hidden.
        if (isForeground) {
            startForeground(notificationId, notification);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.debug(TAG, "onCreate()");

        castManager = ChromecastManager.getInstance();
        // the notification's buttons are broadcast to the app's media-button receiver
        playerComponent = new ComponentName(this, RemoteControlBroadcastReceiver.class);

        // we want to receive events from the manager
        castManager.addListener(this);

        // Screen on and off broadcasts reach only receivers registered at runtime, so this filter
        // is registered in code rather than in the manifest.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Logger.debug(TAG, "onReceive(): " + action);
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    ChromecastManager.getInstance().onScreenOff();
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    ChromecastManager.getInstance().onScreenOn();
                }
            }
        };
        
        // Starts in foreground mode only if the app's Home screen is not already visible.
        isForeground = !Home.isInForeground();

        registerReceiver(screenReceiver, filter);
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy was called");
        // Cancels the notification, then unregisters the receiver registered in onCreate and
        // detaches from the manager.
        cancelNotification();

        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }

        if (castManager != null) {
            castManager.removeListener(this);
            // The manager is released only when the app has no current activity; with an activity
            // present, it is left in place.
            if (App.getInstance() == null || App.getInstance().getCurrentActivity() == null) {
                ChromecastManager.release(true);
            }

            castManager = null;
        }
    }

    @Override
    public void onEvent(ChromecastEvent event) {
        // Only SESSION_DISCONNECTED is handled; every other event is ignored.
        switch (event) {

            case SESSION_DISCONNECTED:
                Logger.info(TAG, "Stopping service because of disconnect!");
                // The listener is removed and the notification cleared before stopping, so no
                // further status callbacks arrive and onVisibilityChanged finds nothing to
                // promote.
                castManager.removeListener(this);
                notification = null;
                cancelNotification();
                stopSelf();

                break;

        }
    }

    @Override
    public void onMediaStatusUpdated(MediaItem item, String title, int status) {

        // Identical statuses return early, so the notification is not rebuilt on every repeated
        // update.
        if (isSameMedia(item, title, status)) {
            return;
        }

        // The cache is updated before the switch because updateNotification and buildRemoteViews
        // read these fields.
        mediaItem = item;
        playerState = status;
        mediaTitle = title;

        Logger.debug(TAG, "onRemoteMediaPlayerMetadataUpdated() reached with status: " + playerState);

        switch (playerState) {

            case MediaStatus.PLAYER_STATE_IDLE:

                try {

                    isPlaying = false;
                    // stopForeground(true) drops the foreground state and removes its
                    // notification, but the service keeps running.
                    stopForeground(true);

                    if (mediaItem == null) {
                        // Without media, the field is cleared so onVisibilityChanged has no stale
                        // notification to promote.
                        notification = null;
                    }

                    // shut the service down when the app has no current activity

                    if (App.getInstance() == null || App.getInstance().getCurrentActivity() == null) {
                        // Same order as the disconnect path: detach first, drop the notification,
                        // release the manager, then stop.
                        ChromecastManager.getInstance().removeListener(this);
                        notification = null;
                        ChromecastManager.release(true);
                        stopSelf();
                    }

                } catch (Exception e) {
                    Logger.error(TAG, "Failed to update the playback status due to network issues", e);
                }
                break;

            case MediaStatus.PLAYER_STATE_UNKNOWN:

                try {
                    isPlaying = false;
                    // Unlike idle, the unknown state never stops the service or clears the
                    // notification field, so hiding the app later can promote it again.
                    stopForeground(true);
                } catch (Exception e) {
                    Logger.error(TAG, "Failed to update the playback status due to network issues", e);
                }

                break;

            case MediaStatus.PLAYER_STATE_PAUSED:

                try {
                    isPlaying = false;
                    updateNotification();
                } catch (Exception e) {
                    Logger.error(TAG, "Failed to update the playback status due to network issues", e);
                }
                break;

            case MediaStatus.PLAYER_STATE_BUFFERING:

                try {
                    // Buffering counts as not playing, so the play button shows while the stream
                    // loads.
                    isPlaying = false;
                    updateNotification();
                } catch (Exception e) {
                    Logger.error(TAG, "Failed to update the playback status due to network issues", e);
                }
                break;

            case MediaStatus.PLAYER_STATE_PLAYING:

                try {
                    isPlaying = true;
                    updateNotification();
                } catch (Exception e) {
                    Logger.error(TAG, "Failed to update the playback status due to network issues", e);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Logger.debug(TAG, "onStartCommand");

        // START_REDELIVER_INTENT asks Android to recreate the service after it is killed and
        // deliver the last start intent again; the intent itself is not read here.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onThumbnailLoaded() {
        // buildRemoteViews reads the thumbnail from the manager, so rebuilding picks up the newly
        // loaded image.
        updateNotification();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // visible refers to the app. When it is hidden and a notification exists, the service
        // enters the foreground; otherwise the foreground state and its notification are removed.
        isForeground = !visible;
        if (isForeground && notification != null) {
            startForeground(notificationId, notification);
        } else {
            stopForeground(true);
        }
    }

    /**
     * Builds the custom layout and, as a side effect, stores a new Notification in the
     * notification field with these views as its contentView. The parameter decides whether play
     * or pause is visible.
     */
    private RemoteViews buildRemoteViews(boolean isPlaying) {

        Context context = App.getInstance().getApplicationContext();
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), 
                R.layout.chromecast_notification_layout);

        String title = mediaItem.getTitle();
        // The title line comes from the media item itself, while the message formats the cached
        // title from the status callback into cdvc_title.
        String message = context.getResources().getString(R.string.cdvc_title, mediaTitle);

        remoteView.setTextViewText(R.id.title, title);
        remoteView.setTextViewText(R.id.message, message);

        Intent intentPlay = new Intent("com.altarel.intent.action.MEDIA_PLAY_BUTTON");
        intentPlay.setComponent(playerComponent);
        Intent intentPause = new Intent("com.altarel.intent.action.MEDIA_PAUSE_BUTTON");
        intentPause.setComponent(playerComponent);
        Intent intentDisconnect = new Intent("com.altarel.intent.action.MEDIA_DISCONNECT_BUTTON");
        intentDisconnect.setComponent(playerComponent);

        // All three PendingIntents use request code 0, but their intents differ by action, so
        // Android keeps them as separate entries and FLAG_UPDATE_CURRENT refreshes each one on its
        // own.
        remoteView.setOnClickPendingIntent(R.id.pause_button,
                PendingIntent.getBroadcast(context, 0, intentPause,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        remoteView.setOnClickPendingIntent(R.id.play_button,
                PendingIntent.getBroadcast(context, 0, intentPlay,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        remoteView.setOnClickPendingIntent(R.id.dc_button,
                PendingIntent.getBroadcast(context, 0, intentDisconnect,
                        PendingIntent.FLAG_UPDATE_CURRENT));

        // Only one of play and pause is visible; INVISIBLE keeps the hidden button's space in the
        // layout.
        if (isPlaying) {
            remoteView.setViewVisibility(R.id.play_button, View.INVISIBLE);
            remoteView.setViewVisibility(R.id.pause_button, View.VISIBLE);
        } else {
            remoteView.setViewVisibility(R.id.play_button, View.VISIBLE);
            remoteView.setViewVisibility(R.id.pause_button, View.INVISIBLE);
        }

        Bitmap bitmap = castManager.getThumbnail();

        if (bitmap != null) {
            // A recycled bitmap can't be drawn, so it is skipped with a warning and the image view
            // keeps its layout default.
            if (bitmap.isRecycled()) {
                Logger.warn(TAG,
                        "RemoteControlManager.updateOngoingNotificationControls: " +
                                "Suppressed RECYCLED BITMAP exception!");
            } else {
                remoteView.setImageViewBitmap(R.id.image, bitmap);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification);

        Intent intent = new Intent(App.getInstance().getApplicationContext(), Home.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing Home instance forward instead of stacking a
        // new one, and Home receives the custom action string.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction("RPC_START_PLAYER_CONTROLS_ACTION");
        
        // The builder sets only the small icon; the content intent, custom view and flags are
        // assigned on the built Notification directly.
        notification = builder.build();
        notification.contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentView = remoteView;
        // FLAG_ONGOING_EVENT keeps the notification from being swiped away while casting.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        return remoteView;
    }

    /**
     * Returns true when the state matches and neither item nor title shows a difference. Item and
     * title are compared only when both sides are non-null, so a status with a null item and the
     * same state and title counts as the same.
     */
    private boolean isSameMedia(MediaItem item, String title, int status) {
        
        if (status != playerState) {
            return false;
        }

        if (item != null && mediaItem != null && !item.equals(mediaItem)) {
            return false;
        }
        
        if (title != null && mediaTitle != null && !title.equals(mediaTitle)) {
            return false;
        }
        
        return true;
    }
}
