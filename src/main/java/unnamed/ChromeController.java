/*
 * Drives a cast session through four ordered states: disconnected, connected, paused with the item
 * loaded, and playing. The state reached is kept in sessionState and the wanted one in
 * targetState. Callers ask for a state through requestState, which starts one transitionToState
 * step; the receiver callbacks onPaused, onMuteChanged and onStopped each record the step reached
 * and start the next until the target is met. getInstance creates one shared instance, picking a
 * subclass that supplies the session. NotificationCenter carries remote-control commands and
 * device changes in and session changes out, and small Runnable helpers post UI work to the
 * current activity, reading this controller's fields.
 */
package unnamed;

import com.altarel.util.NotificationCenter;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.activity.video.ChromeCastVideoView;
import com.altarel.IMP.device.DeviceException;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChromeController implements RemotePlayerListener,
                                                  MiniPlayerListener, Observer {

    /**
     * Connection values for connectionState; they equal STATE_DISCONNECTED and STATE_CONNECTED,
     * and some comparisons against sessionState use these names instead.
     */
    private static final int CONNECTED = 2;
    private static final int DISCONNECTED = 1;

    private static final String LOG_FILTER = "RP-ChromeCast";
    private static final String MULTIRATE_SETTING_NAME = "chromecast_multirate_setting_name";
    private static final String CHROMECAST_SDK_VERSION = "prefs_key_chromecast_sdk_version";
    private static final String ROUTE_ID = "prefs_key_route_id";
    private static final String NOTIFICATION_RMC_PAUSE = "notification.rmc.pause";
    private static final String NOTIFICATION_RMC_PLAY = "notification.rmc.play";
    private static final String SESSION_ID = "prefs_key_session_id";
    private static final String NOTIFICATION_RMC_TOGGLE_PP = "notification.rmc.toggle.pp";
    private static final String CHROMECAST_MEDIA_PLAYER = "ccdc";
    private static final String CHROME_VOLUME_CHANGED = "chrome_volume_changed";
    private static final String FORMAT_POSTER_URL = "http://cast.example/images";
    private static final String CHROMECAST_CDC2_INTERNAL = "ccccdc";
    private static final String NOTIFICATION_APP_RESUMED = "app.resumed";
    private static final String NOTIFICATION_APP_SUSPENDING = "app.suspending";
    private static final String CHROMECAST_DEVICE_READY_TO_GO = "cddgo";
    private static final String CHROMECAST_DEVICE_CHANGED = "casting_device_changed";
    /**
     * Milliseconds that must pass after playback starts before saveProgress stores a position.
     */
    private static final int STREAMER_LIMIT = 5000;
    /**
     * Session states are ordered, so a larger value means further along toward playing, and
     * comparisons such as state > targetState rely on that.
     */
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_DISCONNECTED = 1;
    private static final int STATE_PLAYING = 4;

    /**
     * Shared instance, created lazily by getInstance and cleared by destroyInstance; both are
     * synchronized on the class.
     */
    private static ChromeController instance;

    MediaItem currentMediaItem;
    TextView titleView;

    protected CastDevice2 currentDevice;
    protected RemoteMediaPlayer2 session;
    protected MediaRouter mediaRouter;
    protected MediaRouteSelector routeSelector;
    protected RemoteControlManager playerCallback;
    protected int connectionState;
    protected boolean disposed;

    /**
     * Seconds to seek to when the playing step runs; set by setStartPosition and
     * setMediaItemToCast, reset by onEnded.
     */
    private double startPositionSeconds;
    /**
     * The state callers want; the receiver callbacks keep stepping sessionState toward it.
     */
    private int targetState;
    /**
     * The state actually reached, changed through setState, the constructor, or directly by
     * onMiniPlayerClosed.
     */
    private int sessionState;
    /**
     * True while a chain of steps toward a higher target is running. setState clears it when
     * sessionState meets targetState, and requestState uses it to avoid starting a second chain.
     */
    private boolean transitioning;
    private ChromeCastVideoView videoView;
    private MiniPlayerPopup castDialog;
    private CastMenuController overlay;
    /**
     * Wall-clock time playback last started, stamped by onStopped. A value of 0 means no start is
     * recorded, which lets saveProgress store at once.
     */
    private long lastPositionTime;
    private VideoPlayerController playbackCallback;
    private boolean notificationsRegistered;
    private PowerManager.WakeLock serverWakeLock;
    private WifiManager.WifiLock wifiLock;
    private Uri playbackUri;
    private int playbackType;
    private DisconnectPopup controlsOverlay;
    /**
     * Speed-test command waiting to be sent; onPaused sends it when the session becomes ready.
     */
    private SpeedTestStartMessage loadRequest;
    /**
     * True from sending a speed-test command until onStatusChanged clears it; the disconnect step
     * and onSessionStarted clear it too.
     */
    private boolean speedTestPending;
    /** The player state the receiver reported last (MediaStatus), 0 before any. */
    private int receiverState;

    /**
     * Puts every state at disconnected and creates, without acquiring, a partial wake lock and a
     * high-performance Wi-Fi lock that acquireLocks holds once playback starts.
     */
    protected ChromeController() {
        connectionState = DISCONNECTED;
        notificationsRegistered = false;
        startPositionSeconds = 0.0;
        sessionState = STATE_DISCONNECTED;
        targetState = STATE_DISCONNECTED;
        transitioning = false;
        disposed = false;
        controlsOverlay = null;
        loadRequest = null;
        speedTestPending = false;

        AppLog.info(LOG_FILTER, "I'm creating a new instance of ChromeController!");
        disposed = false;
        PowerManager.WakeLock wakeLock = ((PowerManager) App.getInstance().getBaseContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ServerWakeLock");
        serverWakeLock = wakeLock;
        WifiManager manager = (WifiManager) App.getInstance().getBaseContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MyWifiLock");
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
    }

    /**
     * Reads the stored multirate flag; false when it was never set.
     */
    public static boolean isMultirateEnabled() {
        return AppUtils.getBooleanPreference(MULTIRATE_SETTING_NAME, false);
    }

    /**
     * Removes the saved receiver, session id and route id preferences.
     */
    private static void clearSessionPrefs() {
        AppUtils.removePreference("receiver");
        AppUtils.removePreference(SESSION_ID);
        AppUtils.removePreference(ROUTE_ID);
    }

    /**
     * Wraps play for the notification handlers, which cannot throw; failures are only printed.
     */
    private void playQuietly() {
        try {
            play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the view's position in seconds for the current item, but only when more than
     * STREAMER_LIMIT ms have passed since lastPositionTime. With playback started at t, a call at
     * t+3000 stores nothing, while one at t+6000 stores 83000 ms as 83.0. With lastPositionTime at
     * 0 the gap is always large enough. It needs both the item and the view, so callers run it
     * before clearing either.
     */
    private void saveProgress() {
        if (currentMediaItem == null || videoView == null) {
            return;
        }
        long now = System.currentTimeMillis();
        long delta = now - lastPositionTime;
        if (delta > STREAMER_LIMIT) {
            int position = videoView.getCurrentPosition();
            MediaItemManager.getInstance().setItemVolume(currentMediaItem, position / 1000.0);
        }
    }

    /**
     * Releases each lock only if it is held, so repeated calls are harmless.
     */
    private void releaseLocks() {
        if (serverWakeLock != null && serverWakeLock.isHeld()) {
            serverWakeLock.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Acquires each lock only if it is not already held, so repeated playback starts do not stack
     * acquisitions.
     */
    private void acquireLocks() {
        if (wifiLock != null && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }
        if (serverWakeLock != null && !serverWakeLock.isHeld()) {
            serverWakeLock.acquire();
        }
    }

    /**
     * Dismisses the remote-control display on the UI thread; skipped when no activity is current.
     */
    private void hideControlsOnUi() {
        Activity activity = App.getInstance().getActivity();
        if (activity != null) {
            activity.runOnUiThread(new ControlsHideRunnable(this));
        }
    }

    /**
     * Marks a speed test pending and sends loadRequest over the session. Any failure, including a
     * missing session, shows an error dialog instead.
     */
    final void startSpeedTest() {
        try {
            speedTestPending = true;
            session.sendCommand(loadRequest);
            InterruptionNotifier.getInstance().showMessageRes(R.string.speedtest_test_initiated);
        } catch (Exception e) {
            showSpeedTestError();
            AppLog.warning(LOG_FILTER, "Test starting failed.", e);
        }
    }

    private void showSpeedTestError() {
        Context context = App.getInstance().getApplicationContext();
        Resources resources = context.getResources();
        String title = resources.getString(R.string.speedtest_connection_error_title);
        String text = resources.getString(R.string.speedtest_connection_error_text);
        String ok = resources.getString(R.string.ok);
        AlertDialogFragment.show(title, text, ok, null);
    }

    public static synchronized ChromeController getInstance() {
        if (instance != null) {
            return instance;
        }

        // With nothing stored the reference is -1, so any other mode clears the saved session
        // preferences, as does any change of Play Services mode since the last run.
        long mode = AppConfig.getPlayServicesMode();
        long referenceMode = AppUtils.getLongPreference(CHROMECAST_SDK_VERSION, -1L);
        if (mode != referenceMode) {
            clearSessionPrefs();
        }
        AppUtils.setLongPreference(CHROMECAST_SDK_VERSION, mode);

        // Mode 1 picks CastControllerV1; every other mode picks CastControllerV2.
        if (AppConfig.getPlayServicesMode() == 1) {
            instance = new CastControllerV1();
        } else {
            instance = new CastControllerV2();
        }

        return instance;
    }

    private void setCurrentMediaItem(MediaItem item) {
        AppLog.debug(LOG_FILTER, "Media item changed" + (item == null ? "null" : item.getTitle()));
        currentMediaItem = item;
    }

    /**
     * Disposes and drops the shared instance. Exceptions from dispose are swallowed, so the
     * instance is always cleared.
     */
    public static synchronized void destroyInstance(boolean completely) {
        if (instance != null) {
            try {
                instance.dispose(completely);
            } catch (Exception ex) {
                // Not handled here
            }
            instance = null;
        }
    }

    /**
     * Moves the session to a new device. It disconnects the old one, keeps the item that local
     * playback was showing, tells internal observers of the new device, then connects and hands
     * local playback over to cast. A null device leaves the controller disconnected, and errors
     * are only logged.
     */
    private void connectToDevice(CastDevice2 castDevice2) {
        overlay = null;
        try {
            requestState(STATE_DISCONNECTED);
            boolean isPlaying = playbackCallback != null;
            if (isPlaying) {
                currentMediaItem = playbackCallback.getMediaItem();
            }
            NotificationCenter.getInstance().postNotification(CHROMECAST_CDC2_INTERNAL, castDevice2, this);
            currentDevice = castDevice2;
            if (castDevice2 != null) {
                requestState(STATE_CONNECTED);
                if (isPlaying) {
                    playbackCallback.switchToChromeCast();
                }
            }
        } catch (Exception ex) {
            AppLog.warning(LOG_FILTER, ex.getMessage(), ex);
        }
    }

    /**
     * Records the wanted state and runs at most one step toward it; later steps run from the
     * receiver callbacks. Raising the target while a chain runs only updates the target, so the
     * running chain carries on to the new one; lowering it always takes effect. Example: asking
     * for 4 from 1 steps to connected, then onPaused loads the item (3), onMuteChanged(false)
     * seeks (4), and onStopped settles at playing.
     */
    private void requestState(int state) {
        AppLog.info(LOG_FILTER, "REQUESTED STATE: " + state);
        synchronized (this) {
            if (state > targetState) {
                targetState = state;
                if (transitioning) {
                    return;
                }
                transitioning = true;
            } else {
                targetState = state;
            }
        }
        // Already playing, so the request finishes at once through the playback-started handler.
        if (state == STATE_PLAYING && sessionState == STATE_PLAYING) {
            transitioning = false;
            onStopped();
        } else if (state >= STATE_CONNECTED && sessionState == STATE_DISCONNECTED) {
            transitionToState(STATE_CONNECTED);
        } else if (state >= STATE_PAUSED && sessionState == CONNECTED) {
            transitionToState(STATE_PAUSED);
        } else if (state >= STATE_PLAYING && sessionState < STATE_PLAYING) {
            transitionToState(STATE_PLAYING);
        } else if (state == STATE_DISCONNECTED) {
            transitionToState(STATE_DISCONNECTED);
        } else if (state == STATE_CONNECTED && sessionState >= CONNECTED) {
            session.stop();
            targetState = CONNECTED;
            setState(CONNECTED);
        }
    }

    /**
     * Runs one step. The connected step creates and starts a session, paused loads the item,
     * playing seeks to the start position, and disconnected tears everything down. Each forward
     * step demands the state just before it; a wrong order, or any other exception, lands in the
     * catch, which marks the session disconnected, ends it and starts a fresh one through the
     * connected step. lastPositionTime is zeroed first so that a later saveProgress passes the gap
     * check.
     */
    private synchronized void transitionToState(int step) {
        AppLog.debug(LOG_FILTER, "transitionStep called with " + step + " while current state is " + sessionState);
        try {
            lastPositionTime = 0;
            if (step == STATE_CONNECTED) {
                if (sessionState != STATE_DISCONNECTED) {
                    throw new IllegalArgumentException();
                }

                session = createSession();
                try {
                    session.startSession();
                } catch (Exception e) {
                    AppLog.warning(LOG_FILTER, e.getLocalizedMessage(), e);
                }
                NotificationCenter.getInstance().postNotification(CHROMECAST_MEDIA_PLAYER, session, this);
            } else if (step == STATE_PAUSED) {
                if (sessionState != STATE_CONNECTED) {
                    throw new IllegalArgumentException();
                }
                // With nothing to load, the step settles back at connected.
                if (currentMediaItem == null) {
                    targetState = STATE_CONNECTED;
                    setState(STATE_CONNECTED);
                    return;
                }
                // Load the current item on the cast device
                String stringUrl = playbackUri.toString();
                String itemName = currentMediaItem.getTitle();
                Uri poster = Uri.parse(FORMAT_POSTER_URL);
                ChromeContentInfo contentInfo = ChromeContentInfo.of(currentMediaItem, playbackType);
                JSONObject customContentInfo = contentInfo.toJson();
                session.load(stringUrl, itemName, poster, customContentInfo, playbackType);

            } else if (step == STATE_PLAYING) {
                if (sessionState != STATE_PAUSED) {
                    throw new IllegalArgumentException();
                }
                // Seconds to milliseconds: a start of 12.5 s seeks to 12500.
                double position = startPositionSeconds * 1000;
                session.seek(position);

            } else if (step == STATE_DISCONNECTED) {
                // A disconnect ends any pending speed test.
                if (speedTestPending) {
                    onStatusChanged(null);
                }
                targetState = STATE_DISCONNECTED;
                setState(STATE_DISCONNECTED);
                releaseLocks();
                // Observers receive a null session once it has ended.
                if (session != null) {
                    session.endSession(true);
                    session = null;
                    NotificationCenter.getInstance().postNotification(CHROMECAST_MEDIA_PLAYER, session, this);
                }
                hideControlsOnUi();
                currentDevice = null;
                // Progress is saved before the view and the item are cleared, because saveProgress
                // needs both.
                saveProgress();
                videoView = null;
                currentMediaItem = null;
            }
            return;
        } catch (Exception ex) {
            AppLog.error(LOG_FILTER, "Session has disconnected, reconnecting!");
            setState(STATE_DISCONNECTED);
            if (session != null) {
                session.endSession(true);
                session = null;
                NotificationCenter.getInstance().postNotification(CHROMECAST_MEDIA_PLAYER, session, this);
            }
            // Now that sessionState is disconnected, the connected step passes its check and
            // creates a fresh session.
            transitionToState(STATE_CONNECTED);
        }
    }

    public static void setMultirateEnabled(boolean multirateEnabled) {
        AppUtils.setBooleanPreference(MULTIRATE_SETTING_NAME, multirateEnabled);
    }

    /**
     * Records the state reached; the chain counts as finished only when it equals the target.
     */
    private void setState(int state) {
        AppLog.info(LOG_FILTER, "STATE: " + state);
        sessionState = state;
        if (sessionState == targetState) {
            transitioning = false;
        }
    }

    /**
     * With true, adds the three remote-control observers once; with false, removes them on every
     * call.
     */
    private void registerNotifications(boolean b) {
        if (b && !notificationsRegistered) {
            NotificationCenter.getInstance().addObserver(this, NOTIFICATION_RMC_PAUSE);
            NotificationCenter.getInstance().addObserver(this, NOTIFICATION_RMC_PLAY);
            NotificationCenter.getInstance().addObserver(this, NOTIFICATION_RMC_TOGGLE_PP);
            notificationsRegistered = true;
        } else if (!b) {
            NotificationCenter.getInstance().removeObserver(this, NOTIFICATION_RMC_PAUSE);
            NotificationCenter.getInstance().removeObserver(this, NOTIFICATION_RMC_PLAY);
            NotificationCenter.getInstance().removeObserver(this, NOTIFICATION_RMC_TOGGLE_PP);
            notificationsRegistered = false;
        }
    }

    /**
     * Refreshes the title, subtitle and artwork of the remote-control display on the UI thread,
     * passing whether media is playing as showControls. Nothing happens without an item or a
     * current activity.
     */
    private void updateMetadata(boolean playing) {
        // Update metadata
        if (currentMediaItem != null) {
            Activity activity = App.getInstance().getActivity();
            if (activity != null) {
                activity.runOnUiThread(new CastMetadataUpdater(this, activity, playing));
            }
        }
    }

    public MediaRouter.RouteInfo getDefaultRoute() {
        return mediaRouter != null ? mediaRouter.getDefaultRoute() : null;
    }

    /**
     * Both readiness checks read connectionState alone, not sessionState.
     */
    public boolean isDeviceReady() {
        return connectionState == CONNECTED;
    }

    public boolean isDeviceActive() {
        return connectionState == CONNECTED;
    }

    /**
     * A missing session or a failed call leaves the volume unchanged, and the failure is only
     * logged.
     */
    public void setReceiverVolume(double v) {
        if (session != null) {
            try {
                session.setVolume(v);
                return;
            } catch (Exception ex) {
                AppLog.error(LOG_FILTER, "Setting of the volume failed!");
            }
        }
    }

    /**
     * Converts to seconds for the playing step: 1500 ms becomes 1.5.
     */
    public void setStartPosition(int milliseconds) {
        AppLog.debug(LOG_FILTER, "API setPlaybackStartingPosition called");
        startPositionSeconds = milliseconds / 1000.0;
    }

    /**
     * Ignored unless the session is playing; seek failures are only logged.
     */
    public synchronized void seekTo(long seekPosition, boolean startPlaying) {
        AppLog.debug(LOG_FILTER, "API seekTo called");
        if (sessionState != STATE_PLAYING) {
            AppLog.info(LOG_FILTER, "Session is not yet initialized, ignoring seek to!");
        } else {
            try {
                session.seek(seekPosition);
                if (startPlaying) {
                    session.pause();
                }

            } catch (Exception ex) {
                AppLog.warning(LOG_FILTER, "SeekTo failed", ex);
            }
        }
    }

    /**
     * Acts on the popup's choice. Disconnect hands playback back to local playback when asked and
     * possible, otherwise saves progress and drops the item, then selects the default route and
     * tears the session down. Play sets the controller straight to playing without a step chain
     * and opens the video player for the current item.
     */
    @Override
    public synchronized void onMiniPlayerClosed(MiniPlayerPopup miniPlayerPopup, boolean closedWithoutChoice, String selectedItem, boolean playLocal) {
        // Cleared first, even when nothing was chosen, so showDialog can open a new popup.
        castDialog = null;
        if (closedWithoutChoice == true) {
            return;
        }
        if ("Disconnect".equals(selectedItem)) {
            hideControlsOnUi();
            if (playLocal && playbackCallback != null) {
                playbackCallback.switchToLocal();
            } else {
                saveProgress();
                currentMediaItem = null;
            }
            onRouteSelected(getDefaultRoute());
            try {
                requestState(STATE_DISCONNECTED);
            } catch (Exception ex) {
                AppLog.warning(LOG_FILTER, "disconnect failed", ex);
            }
            // Observers of the internal device notification learn that no device is in use.
            NotificationCenter.getInstance().postNotification(CHROMECAST_CDC2_INTERNAL, null, this);
        } else if ("Play".equals(selectedItem) && !playLocal) {
            try {
                this.sessionState = STATE_PLAYING;
                this.targetState = STATE_PLAYING;
                transitioning = false;
                VideoPlayerController.showVideoPlayer(ChromeController.getInstance().getCurrentMediaItem(), true);
                registerNotifications(true);
            } catch (Exception ex) {
                AppLog.warning(LOG_FILTER, "Playing failed", ex);
            }

        }
    }

    /**
     * Stored for the load step, where type is passed as the stream type and into the content info.
     */
    public void setUriToPlay(Uri uri, int type) {
        AppLog.debug(LOG_FILTER, "API setUriToPlay called with: " + uri);
        playbackUri = uri;
        playbackType = type;
    }

    public abstract void onRouteSelected(MediaRouter.RouteInfo routeInfo);

    public abstract void onRouteSelectedWithName(MediaRouter.RouteInfo routeInfo, String text);

    public void showOverlay(View view, boolean playCurrent) {
        overlay = new CastMenuController();
        overlay.showPicker(view);
    }

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }

    public void setVideoView(ChromeCastVideoView chromeVideoView) {
        videoView = chromeVideoView;
    }

    public void setMediaItemToCast(MediaItem mediaItem, boolean resume, boolean setDirectly) throws CastErrorException {
        AppLog.debug(LOG_FILTER, "API setMediaItemToChromeCast called; Media Item: " + (mediaItem != null ? mediaItem.getTitle() : "null"));
        // Passing an item with the same id as the current one changes nothing.
        if (currentMediaItem != null && mediaItem != null && mediaItem.getItemId().equals(currentMediaItem.getItemId())) {
            return;
        }
        // Unless setDirectly is set, an item with a non-zero status code is refused with that
        // code; a cloud item still passes when the device is active.
        if (mediaItem != null && !setDirectly) {
            int errorCode = CastStatusFactory.createStatus(mediaItem).getStatus();
            boolean cloud = CloudDevice.isCloudItem(mediaItem);
            if (errorCode != 0 && ((cloud && (cloud && !ChromeController.getInstance().isDeviceActive()))||(!cloud))) {
                throw new CastErrorException(errorCode);
            }
        }
        setCurrentMediaItem(mediaItem);
        try {
            // With a session up, dropping to connected stops whatever is loaded or playing on the
            // receiver.
            if (sessionState >= STATE_CONNECTED) {
                requestState(STATE_CONNECTED);
            }
        } catch (Exception e) {
            AppLog.warning(LOG_FILTER, e.getMessage(), e);
        }
        // With resume the item must be non-null, because its last played position is
        // read.
        if (resume) {
            startPositionSeconds = currentMediaItem.getLastPlayedPosition();
        } else {
            startPositionSeconds = 0.0;
        }
    }

    public void setPlaybackCallback(VideoPlayerController videoPlayerController) {
        playbackCallback = videoPlayerController;
    }

    /**
     * Forgets the saved route and session, disconnects, and returns routing to the default route.
     */
    @Override
    public void onError(Exception exception) {
        AppLog.debug(LOG_FILTER, "ChromeController.chromeSessionDidFailToStartWithError called");
        AppUtils.removePreference(ROUTE_ID);
        AppUtils.removePreference(SESSION_ID);
        try {
            requestState(STATE_DISCONNECTED);
        } catch (Exception e) {
            AppLog.error(LOG_FILTER, "Error while disconnecting!");
        }
        onRouteSelected(getDefaultRoute());
    }

    /**
     * Sets the title view's text on the activity; TextViewUpdater skips it when the view is
     * missing or hidden.
     */
    public void showMessage(String string) {
        App.getInstance().runOnActivity(new TextViewUpdater(this, string));
    }

    @Override
    public void handleNotification(String notificationName, Object notificationObject, Object sender) {
        if (notificationName == NOTIFICATION_APP_SUSPENDING) {
            onAppSuspending();
        } else if (notificationName == NOTIFICATION_APP_RESUMED) {
            onAppResumed();
        } else if (notificationName == NOTIFICATION_RMC_PAUSE) {
            pause();
        } else if (notificationName == NOTIFICATION_RMC_PLAY) {
            playQuietly();
        } else if (notificationName == NOTIFICATION_RMC_TOGGLE_PP) {
            // Toggle decides by the local video view when one exists, otherwise by the receiver's
            // reported media state.
            if (videoView != null ? videoView.isPlaying() : getMediaState() == com.google.android.gms.cast.MediaStatus.PLAYER_STATE_PLAYING) {
                pause();
            } else {
                playQuietly();
            }
        } else if (notificationName == CHROMECAST_DEVICE_READY_TO_GO) {
            // Only the current device counts; for it, casting stops and playback moves back to
            // local.
            if (notificationObject == null || !notificationObject.equals(this.currentDevice)) {
                return;
            }
            try {
                disconnect();
                if (this.playbackCallback != null) {
                    this.playbackCallback.switchToLocal();
                }
            } catch (Exception ex) {
                AppLog.error(LOG_FILTER, "There was a problem when disconnecting");
            }

        } else if (notificationName == CHROMECAST_DEVICE_CHANGED) {
            CastDevice2 device = (CastDevice2) notificationObject;
            connectToDevice(device);
        }
    } 

    @Override
    public synchronized void onSessionChanged(ChromeContentInfo contentInfo, boolean paused) {
        AppLog.debug(LOG_FILTER, "Chrome session info changed: " + contentInfo + " and mCurrentVideoView is : " + videoView);
        // Without a video view, only the current item is kept in step with the receiver.
        if (videoView == null) {
            if (contentInfo != null) {
                setCurrentMediaItem(contentInfo.resolveItem());
            } else {
                setCurrentMediaItem(null);
            }
            return;
        }
        // Nothing is compared while paused or when any of the pieces is missing.
        if ((videoView != null && paused) || playbackCallback == null || videoView == null || contentInfo == null || currentMediaItem == null) {
            return;
        }
        // The receiver no longer has a recognisable item, so this view's cast playback has ended:
        // step back to connected, save progress and tell the view it completed.
        if (contentInfo.resolveItem() == null) {
            try {
                requestState(STATE_CONNECTED);
            } catch (Exception e) {
                AppLog.error(LOG_FILTER, e.getMessage());
            }
            saveProgress();
            videoView.notifyCompletion();
            videoView = null;
            return;
        }
        // The receiver moved to another item, so adopt it and end this view's playback the same
        // way.
        if (!contentInfo.matchesItem(currentMediaItem)) {
            setCurrentMediaItem(contentInfo.resolveItem());
            try {
                requestState(STATE_CONNECTED);
            } catch (Exception e) {
                AppLog.error(LOG_FILTER, e.getMessage());
            }
            saveProgress();
            videoView.notifyCompletion();
            videoView = null;
        }

    }

    @Override
    public synchronized void onSessionStarted(CastDevice2 castDeviceProxy) {
        // Only the current device counts. For it this ends casting: it clears a pending speed
        // test, releases the locks, stops remote-control handling, disconnects, reselects the
        // default route and moves playback back to local.
        if (!castDeviceProxy.equals(currentDevice)) {
            return;
        }
        if (speedTestPending) {
            onStatusChanged(null);
        }

        releaseLocks();
        try {
            registerNotifications(false);
            requestState(STATE_DISCONNECTED);
        } catch (Exception e) {
            AppLog.warning(LOG_FILTER, e.getMessage(), e);
        }
        onRouteSelected(getDefaultRoute());
        if (playbackCallback != null) {
            playbackCallback.switchToLocal();
        }
    }

    /**
     * Clears the speed-test request; it is also called internally with null to cancel a pending
     * test.
     */
    @Override
    public void onStatusChanged(CastStatusInfo castStatusInfo) {
        speedTestPending = false;
        loadRequest = null;
    }

    /**
     * Keeps the speed-test command and, on the activity, either starts it or picks a route. Once a
     * route is picked, onPaused sends it when the session is ready.
     */
    public void setLoadRequest(SpeedTestStartMessage startMessage) {
        this.loadRequest = startMessage;
        App.getInstance().runOnActivity(new RouteSelectRunnable(this));
    }

    /**
     * null unloads subtitles; otherwise the track is sent keyed by its cacheKey. Returns false on
     * any failure, including a missing session.
     */
    public boolean setSubtitle(SubtitleTrack subtitle) {
        try {
            if (subtitle == null) {
                session.sendMediaMessage(new UnloadSubtitlesMessage(SubtitleAction.UNLOAD));
            } else {
                SubtitleMessage message = new SubtitleMessage(
                        subtitle.cacheKey(), subtitle, true);
                session.sendMediaMessage(message);
            }
        } catch (Exception e) {
            AppLog.error(LOG_FILTER, "Failed to show the subtitles!");
            return false;
        }
        return true;
    }

    /**
     * Subscribes to device and app lifecycle notifications; dispose removes the same four.
     */
    protected void registerListeners() {
        NotificationCenter.getInstance().addObserver(this, CHROMECAST_DEVICE_READY_TO_GO);
        NotificationCenter.getInstance().addObserver(this, CHROMECAST_DEVICE_CHANGED);
        NotificationCenter.getInstance().addObserver(this, NOTIFICATION_APP_SUSPENDING);
        NotificationCenter.getInstance().addObserver(this, NOTIFICATION_APP_RESUMED);
    }

    /**
     * Republishes the volume as a whole percentage. The int cast truncates, so 0.355 becomes 35.
     */
    @Override
    public void setVolume(double v) {
        NotificationCenter.getInstance().postNotification(CHROME_VOLUME_CHANGED, (int) (v * 100), this);
    }

    @Override
    public synchronized void onStateChanged(int state) {
        // Kept for getMediaState. Values equal to CONNECTED or STATE_PLAYING mark the view and
        // display as playing; any other value marks them as not playing.
        receiverState = state;
        if (state != CONNECTED && state != STATE_PLAYING) {
            if (videoView != null) {
                videoView.setIsPlaying(false);
            }
            if (playbackCallback != null) {
                playbackCallback.hideMediaOverlay();
            }
            updateMetadata(false);
        } else {
            if (videoView != null) {
                videoView.setIsPlaying(true);
            }
            if (playbackCallback != null) {
                playbackCallback.hideMediaOverlay();
            }
            updateMetadata(true);
        }
        // observers of the player (the casting API, the cast button) hear of the receiver's state
        NotificationCenter.getInstance().postNotification(CHROMECAST_MEDIA_PLAYER, session, this);
    }

    /**
     * Only one popup at a time; onMiniPlayerClosed clears castDialog.
     */
    public void showDialog(View view, boolean playCurrent) {
        if (castDialog != null) {
            return;
        }
        castDialog = new MiniPlayerPopup(playCurrent);
        castDialog.setListener(this);
        castDialog.setDevice(currentDevice);
        castDialog.setMediaItem(currentMediaItem);
        castDialog.show(view);
    }

    /**
     * Stops listening to all notifications and drops the UI and callback references. With
     * completely set, it also disconnects, returns to the default route, releases and discards the
     * locks, and forgets the saved route and session. Otherwise the session is ended with false
     * and the saved ids stay.
     */
    protected void dispose(boolean completely) {
        disposed = true;
        registerNotifications(false);
        NotificationCenter.getInstance().removeObserver(this, CHROMECAST_DEVICE_READY_TO_GO);
        NotificationCenter.getInstance().removeObserver(this, CHROMECAST_DEVICE_CHANGED);
        NotificationCenter.getInstance().removeObserver(this, NOTIFICATION_APP_SUSPENDING);
        NotificationCenter.getInstance().removeObserver(this, NOTIFICATION_APP_RESUMED);
        if (completely) {
            requestState(STATE_DISCONNECTED);
            onRouteSelected(getDefaultRoute());
            releaseLocks();
            serverWakeLock = null;
            wifiLock = null;
            AppUtils.removePreference(ROUTE_ID);
            AppUtils.removePreference(SESSION_ID);
        } else {
            session.endSession(false);
        }
        hideControlsOnUi();
        playerCallback = null;
        playbackCallback = null;
        overlay = null;
        castDialog = null;
        currentMediaItem = null;
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Handles the load result. true is treated as a failed load: the session settles at connected
     * and the player shows that casting failed. false starts remote-control handling and settles
     * at the target or at paused, stepping on to playing when the target is higher.
     */
    @Override
    public synchronized void onMuteChanged(boolean muted) {
        AppLog.info(LOG_FILTER, "chromeSessionContentLoaded called");
        if (muted == true) {
            setState(CONNECTED);
            if (playbackCallback != null) {
                playbackCallback.showCastingFailed();
            }
        } else {
            registerNotifications(true);
            if (targetState < STATE_PAUSED) {
                setState(targetState);
            } else {
                setState(STATE_PAUSED);
                try {
                    if (targetState > STATE_PAUSED) {
                        transitionToState(STATE_PLAYING);
                    }
                } catch (Exception ex) {
                    AppLog.warning(LOG_FILTER, "Failed to start playback!", ex);
                }
            }
        }
    }

    protected abstract void onAppSuspending();

    protected abstract void onAppResumed();

    /**
     * Subclasses supply the session object used by the connected step.
     */
    protected abstract RemoteMediaPlayer2 createSession();

    /**
     * Below playing, starts the step chain toward playing; once playing, resumes the receiver
     * directly.
     */
    public synchronized void play() throws IOException {
        AppLog.debug(LOG_FILTER, "API play called, Media item: " + currentMediaItem + " Device" + currentDevice);
        if (sessionState < STATE_PLAYING) {
            requestState(STATE_PLAYING);
        } else {
            session.play();
        }
    }

    /**
     * Failures, including a missing session, are only logged.
     */
    public synchronized void pause() {
        AppLog.debug(LOG_FILTER, "API pause called");
        try {
            session.pause();
        } catch (Exception e) {
            AppLog.warning(LOG_FILTER, "Pausing the chromecast video has failed", e);
        }
    }

    /**
     * A running step chain counts as active, but only while a device is chosen.
     */
    public boolean isPlaybackActive() {
        return (isSessionActive() || transitioning) && currentDevice != null;
    }

    public RemoteMediaPlayer2 getSession() {
        return session;
    }

    /**
     * The session state as a receiver player state: playing, paused, idle while only connected,
     * unknown when disconnected.
     */
    public int getMediaState() {
        // with the item loaded, the receiver's own report decides between playing and paused
        if (sessionState >= STATE_PAUSED && receiverState != 0) {
            return receiverState;
        }
        switch (sessionState) {
            case STATE_PLAYING:
                return com.google.android.gms.cast.MediaStatus.PLAYER_STATE_PLAYING;
            case STATE_PAUSED:
                return com.google.android.gms.cast.MediaStatus.PLAYER_STATE_PAUSED;
            case STATE_CONNECTED:
                return com.google.android.gms.cast.MediaStatus.PLAYER_STATE_IDLE;
            default:
                return com.google.android.gms.cast.MediaStatus.PLAYER_STATE_UNKNOWN;
        }
    }

    public boolean isSessionActive() {
        AppLog.verbose(LOG_FILTER, "API isSessionActive called and returned " + (sessionState > STATE_DISCONNECTED));
        return sessionState > STATE_DISCONNECTED;
    }

    /**
     * Hides the remote-control display, then tears the session down through the disconnect step.
     */
    public synchronized void disconnect() {
        AppLog.debug(LOG_FILTER, "API disconnect called");
        hideControlsOnUi();
        requestState(STATE_DISCONNECTED);
    }

    /**
     * Both getters throw DeviceException when no session exists and truncate the session's double
     * value to a long.
     */
    public long getPosition() throws DeviceException {
        if (session == null) {
            throw new DeviceException();
        }
        return (long) session.getPosition();
    }

    public long getDuration() throws DeviceException {
        if (session == null) {
            throw new DeviceException();
        }
        return (long) session.getDuration();
    }

    public CastDevice2 getCurrentDevice() {
        AppLog.verbose(LOG_FILTER, "API getCurrentDevice called and returned: " + currentDevice);
        return currentDevice;
    }

    public List<MediaRouter.RouteInfo> getRoutes() {
        return (mediaRouter != null) ? mediaRouter.getRoutes() : null;
    }

    public MediaItem getCurrentMediaItem() {
        return currentMediaItem;
    }

    /**
     * Returns 0 when there is no session or reading the volume fails.
     */
    public double getVolume() {
        try {
            if (session != null) {
                return session.getVolume();
            }
        } catch (Exception ex) {
            // Not handled by design.
        }
        return 0;
    }

    /**
     * Marks the session connected and adopts the item the receiver reports in its status JSON;
     * unreadable JSON is only logged.
     */
    @Override
    public void onLoaded() {
        try {
            setState(STATE_CONNECTED);
            ChromeContentInfo contentInfo = ChromeContentInfo.fromJson(session.getStatusJson());
            AppLog.error(LOG_FILTER, "Received contentInfo: " + contentInfo);
            if (contentInfo != null) {
                setCurrentMediaItem(contentInfo.resolveItem());
            }

            NotificationCenter.getInstance().postNotification("ccdc", session, this);

        } catch (JSONException ex) {
            AppLog.warning(LOG_FILTER, ex.getMessage(), ex);
        }
    }

    @Override
    public synchronized void onPaused() {
        AppLog.debug(LOG_FILTER, "Chrome session ready");
        // A pending speed-test command is sent as soon as the session is ready.
        if (loadRequest != null) {
            startSpeedTest();
        }
        // Saves the selected route id and session id in preferences.
        AppUtils.setStringPreference(ROUTE_ID, getSelectedRoute().getId());
        AppUtils.setStringPreference(SESSION_ID, session.getSessionId());
        // A target below connected is simply recorded.
        if (targetState < STATE_CONNECTED) {
            setState(targetState);
        } else if (targetState != sessionState) {
            setState(STATE_CONNECTED);
            // For a higher target, the item is loaded next and onMuteChanged continues from there.
            if (targetState > STATE_CONNECTED) {
                // Load the playback URL on the cast device.
                if (playbackUri == null) {
                    AppLog.error(LOG_FILTER, "Playback URL is null");
                } else {
                    try {
                        transitionToState(STATE_PAUSED);
                    } catch (Exception ex) {
                        AppLog.warning(LOG_FILTER, "Failed to load playback URL!", ex);
                    }
                }
            } else {
                // With connected as the target and the player not casting, follows the receiver's
                // item. Ours is replaced when the receiver's item differs by content id or cannot
                // be resolved, and unreadable status clears it.
                try {
                    if (playbackCallback != null && !playbackCallback.isCasting()) {
                        ChromeContentInfo contentInfo = ChromeContentInfo.fromJson(session.getStatusJson());
                        if (contentInfo == null) {
                            setCurrentMediaItem(null);
                        } else {
                            if (currentMediaItem == null) {
                                setCurrentMediaItem(contentInfo.resolveItem());
                            } else if (contentInfo.resolveItem() == null || !contentInfo.resolveItem().getContentId().equals(currentMediaItem.getContentId())) {
                                setCurrentMediaItem(contentInfo.resolveItem());
                            }
                        }
                    }
                } catch (JSONException ex_inner) {
                    setCurrentMediaItem(null);
                }
            }
        }
    }

    /**
     * Playback has started. Holds the locks and stamps lastPositionTime for saveProgress, then
     * either settles at a lower target or marks playing, refreshes the display and tells the view.
     */
    @Override
    public synchronized void onStopped() {
        acquireLocks();
        lastPositionTime = System.currentTimeMillis();
        if (targetState < STATE_PLAYING) {
            setState(targetState);
        } else {
            updateMetadata(true);
            setState(STATE_PLAYING);
            if (videoView != null) {
                videoView.onCastPlaybackStarted();
            }
        }
    }

    @Override
    public synchronized void onEnded() {
        // Playback finished. Releases the locks, stops remote-control handling, resets the start
        // position, steps back to connected, completes the view after saving progress, and clears
        // the item.
        AppLog.debug(LOG_FILTER, "chromeSessionPlaybackFinished callback called");
        try {
            releaseLocks();
            registerNotifications(false);
            hideControlsOnUi();
            startPositionSeconds = 0.0;
            if (sessionState > STATE_CONNECTED) {
                requestState(STATE_CONNECTED);
            }
            if (videoView != null) {
                saveProgress();
                videoView.notifyCompletion();
                videoView = null;
            }
            // Reset after saveProgress, so that call still sees the real gap since playback
            // started.
            lastPositionTime = 0;
            currentMediaItem = null;

        } catch (Exception e) {
            AppLog.warning("RP-MediaServer", "An error occurred when closing the session.", e);
        }
    }

    public void hideOverlay() {
        if (overlay != null) {
            overlay.dismissPicker();
        }
    }

    public void hideDialog() {
        if (castDialog != null) {
            castDialog.dismissPopup();
        }
    }

    public void hideControlsOverlay() {
        if (controlsOverlay != null) {
            controlsOverlay.dismissPopup();
        }
    }

    /**
     * Asks the router whether a route matching routeSelector is available, with no extra flags;
     * returns false without a router.
     */
    public boolean isRouteAvailable() {
        if (mediaRouter == null) {
            AppLog.debug(LOG_FILTER, "isRouteAvailable returned false");
            return false;
        }

        AppLog.debug(LOG_FILTER, "isRouteAvailable returned " + mediaRouter.isRouteAvailable(routeSelector, 0));
        return mediaRouter.isRouteAvailable(routeSelector, 0);
    }

    public MediaRouter.RouteInfo getSelectedRoute() {
        return (mediaRouter != null) ? mediaRouter.getSelectedRoute() : null;
    }

}
