package com.altarel.IMP.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupMenu;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.IMP.ui.chromecast.ChromeDevicePickerButton;
import com.altarel.RealPlayerCloud.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import unnamed.CastReceiver;

/**
 * With a receiver picked, opening a video the receiver cannot play (an MKV) asks the user what to
 * do instead of casting it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChromecastManagerTest {

    @After
    public void tearDown() {
        CastReceiver.remove();
    }

    @Test
    public void openingAScannedMkvWhileConnectedShowsTheErrorPresenter() throws Exception {
        OpenHome.start();
        CastReceiver.publish();
        // the older scanner lists the phone's MKV; read back from the library, it keeps its
        // container type, which the receiver can't play
        MediaItem video = scannedPhoneVideo("holiday.mkv");
        assertEquals(5, video.getContainerFileType());

        pickReceiver(App.getInstance().getActivity());
        idleUntil(() -> ChromecastManager.isSessionActive());
        ActionManager.getInstance().presentEntity(video, false);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.videoplayer_message_uploadrequiredforcast),
                shadowOf(dialog).getMessage().toString());
    }

    /**
     * The user taps the cast button and picks the receiver (published before) from the device
     * list.
     */
    private static void pickReceiver(Activity activity) {
        new ChromeDevicePickerButton(activity).performClick();
        PopupMenu picker = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Living room", picker.getMenu().getItem(1).getTitle().toString());
        shadowOf(picker).getOnMenuItemClickListener().onMenuItemClick(picker.getMenu().getItem(1));
    }

    /** A video file on the phone's storage, as the older scanner lists it in the library. */
    private static MediaItem scannedPhoneVideo(String name) throws Exception {
        unnamed.LocalDevice phone = com.altarel.IMP.device.DeviceManager.getInstance().getLocalDevice();
        java.io.File file = new java.io.File(phone.getRootDir(), name);
        java.nio.file.Files.write(file.toPath(), new byte[70000]);
        // (the system's retriever reports the video's length)
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(file.getPath(),
                android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        MediaItem[] found = new MediaItem[1];
        phone.findItem(file.getPath(), (device, item) -> found[0] = item);
        idleUntil(() -> found[0] != null);
        assertNotNull(found[0]);
        return found[0];
    }

    private static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aPhoneVideoCastsToThePickedReceiverAndTheNotificationPausesIt() throws Exception {
        Home home = OpenHome.start();
        android.view.View controls = castAPhoneVideoAndLeave(home);
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "cast_notification.png");
        assertEquals("Casting Living room", ((android.widget.TextView) controls.findViewById(R.id.message)).getText().toString());
        // the older controls' notification of the same cast offers no close button
        android.app.Notification older = shadowOf((android.app.NotificationManager) home.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(0xff0000);
        assertEquals(android.view.View.GONE, older.contentView.apply(home, null).findViewById(R.id.dc_button).getVisibility());
        controls.findViewById(R.id.pause_button).performClick();
        idleUntil(() -> unnamed.ChromeController.getInstance().getMediaState() == com.google.android.gms.cast.MediaStatus.PLAYER_STATE_PAUSED);
        assertEquals(com.google.android.gms.cast.MediaStatus.PLAYER_STATE_PAUSED, unnamed.ChromeController.getInstance().getMediaState());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theCastNotificationsCloseButtonEndsTheCast() throws Exception {
        Home home = OpenHome.start();
        android.view.View controls = castAPhoneVideoAndLeave(home);
        android.app.NotificationManager notifications = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).size() > 0);
        assertEquals(com.google.android.gms.cast.MediaStatus.PLAYER_STATE_PLAYING, CastReceiver.playerState());

        MediaItem video = ChromecastManager.getInstance().getCurrentMediaItem();
        controls.findViewById(R.id.dc_button).performClick();
        idleUntil(() -> !ChromecastManager.isSessionActive());
        assertEquals(com.google.android.gms.cast.MediaStatus.PLAYER_STATE_IDLE, CastReceiver.playerState());
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(shadowOf(castService).isStoppedBySelf());

        // back in the app, then away again with nothing cast: no cast notification comes back
        new android.app.Instrumentation().callActivityOnStart(home);
        new android.app.Instrumentation().callActivityOnStop(home);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());

        // back again, the user closes the player (it takes a close 1.5 s after its item resolved),
        // picks the receiver once more and taps the video: it casts
        new android.app.Instrumentation().callActivityOnStart(home);
        Thread.sleep(1500);
        unnamed.BaseDialog.getTopDialog().getContentView().findViewById(R.id.backButton).performClick();
        idleUntil(() -> !(unnamed.BaseDialog.getTopDialog() instanceof unnamed.VideoPlayerController));
        pickReceiver(home);
        idleUntil(() -> ChromecastManager.isSessionActive());
        unnamed.MediaItemManager.getInstance().playItems(new unnamed.SelectionSet(video), false);
        idleUntil(() -> unnamed.ChromeController.getInstance().getMediaState() == com.google.android.gms.cast.MediaStatus.PLAYER_STATE_PLAYING);
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "cast_again.png");
        assertEquals(com.google.android.gms.cast.MediaStatus.PLAYER_STATE_PLAYING, CastReceiver.playerState());
    }

    /** The cast notification service of the last {@link #castAPhoneVideoAndLeave}. */
    private static ChromeCastNotificationService castService;

    /**
     * A scanned phone video cast to the picked receiver and playing there, then the user leaves
     * the app: the cast notification's controls (drawn over the app's screen).
     */
    private static android.view.View castAPhoneVideoAndLeave(Home home) throws Exception {
        MediaItem video = scannedPhoneVideo("holiday.mp4");

        CastReceiver.publish();
        pickReceiver(home);
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();   // Home's story notifications
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ChromeCastNotificationService service =
                Robolectric.buildService(ChromeCastNotificationService.class, started).create().startCommand(0, 1).get();
        castService = service;
        idleUntil(() -> ChromecastManager.isSessionActive());

        // an older page plays the tapped video: on the receiver, which reads it from the app's
        // media server (it reports the load failed when it can't read the stream) and plays it
        unnamed.MediaItemManager.getInstance().playItems(new unnamed.SelectionSet(video), false);
        idleUntil(() -> unnamed.ChromeController.getInstance().getMediaState() == com.google.android.gms.cast.MediaStatus.PLAYER_STATE_PLAYING);
        assertEquals(com.google.android.gms.cast.MediaStatus.PLAYER_STATE_PLAYING, unnamed.ChromeController.getInstance().getMediaState());

        // the user leaves the app: the cast notification shows
        new android.app.Instrumentation().callActivityOnStop(home);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Notification shown = shadowOf(service).getLastForegroundNotification();
        assertNotNull(shown);
        android.widget.FrameLayout shade = new android.widget.FrameLayout(RuntimeEnvironment.getApplication());
        android.view.View controls = shown.contentView.apply(RuntimeEnvironment.getApplication(), shade);
        // (the notification's controls, drawn over the app's screen)
        ((android.view.ViewGroup) home.findViewById(android.R.id.content)).addView(controls);
        return controls;
    }

    /** The older player's local playback moves to a receiver picked mid-video, from where it was. */
    @Test
    public void aPhoneVideoPlayingLocallyGoesOnAtItsPositionOnAReceiverPickedMidway() throws Exception {
        OpenHome.start();
        MediaItem video = scannedPhoneVideo("holiday.mp4");
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(video.getAssetUrl().getPath()),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
        unnamed.VideoPlayerController.showVideoPlayer(video, true);
        idleUntil(() -> unnamed.BaseDialog.getTopDialog() instanceof unnamed.VideoPlayerController
                && unnamed.BaseDialog.getTopDialog().getContentView() != null);
        com.altarel.IMP.activity.video.SystemVideoView player = (com.altarel.IMP.activity.video.SystemVideoView)
                unnamed.BaseDialog.getTopDialog().getContentView().findViewById(R.id.systemVideoView);
        android.media.MediaPlayer mp = new android.media.MediaPlayer();
        mp.setDataSource(video.getAssetUrl().getPath());
        mp.prepare();
        shadowOf(player).getOnPreparedListener().onPrepared(mp);
        player.seekTo(30000);

        // 30 s in, the user picks the receiver: the video goes on there from 30 s (the item's
        // resume point, in seconds, is where the receiver starts)
        CastReceiver.publish();
        pickReceiver(App.getInstance().getActivity());
        idleUntil(() -> unnamed.ChromeController.getInstance().getMediaState() == com.google.android.gms.cast.MediaStatus.PLAYER_STATE_PLAYING);
        assertEquals(com.google.android.gms.cast.MediaStatus.PLAYER_STATE_PLAYING, CastReceiver.playerState());
        assertEquals(30.0, video.getLastPlayedPosition(), 1.0);
    }
}
