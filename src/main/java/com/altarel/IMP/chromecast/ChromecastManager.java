/*
 * Process-wide singleton that forwards the cast controller's state to the screens. The constructor
 * subscribes to four NotificationCenter names. release unsubscribes them and destroys the
 * controller, but only when an instance exists. handleNotification passes each notification to a
 * copy of the listener list, and media status also goes to the single content listener. The
 * casting methods hand items to ChromeController and apply a pending resume position. The status
 * queries combine the AppConfig switch with the controller's state.
 */
package com.altarel.IMP.chromecast;

import android.content.Intent;
import android.graphics.Bitmap;

import com.altarel.IMP.activity.gallery.MediaPresentationInfo;
import com.altarel.IMP.chromecast.remote.ChromecastPageSwiper;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.application.App;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppConfig;
import unnamed.CastDevice2;
import unnamed.CastErrorException;
import unnamed.ChromeController;
import unnamed.RemoteMediaPlayer2;

/**
 * The casting API of the newer screens. It drives the cast controller (unnamed ChromeController:
 * CastControllerV1 on the old Cast SDK, CastControllerV2 on Play services) and turns the
 * controller's notifications into ChromecastListener calls: a session connected or disconnected,
 * and the cast item's player state.
 */
public final class ChromecastManager implements NotificationObserver {
    private static final String TAG = "RP-ChromeCast";
    /** Posted by the controller with the session whenever the receiver's media status changes. */
    private static final String MEDIA_STATUS = "ccdc";
    /** Posted by the controller with the new device, or null when casting ends. */
    private static final String DEVICE_CHANGED = "ccccdc";
    /** Posted by the app when its last screen stops, and when one starts again. */
    private static final String APP_SUSPENDING = "app.suspending";
    private static final String APP_RESUMED = "app.resumed";

    /** Cast state of the screens: sessions, media status, thumbnails and the app's visibility. */
    public interface ChromecastListener {
        /**
         * This class sends only SESSION_CONNECTED or SESSION_DISCONNECTED, both from a device
         * change.
         */
        void onEvent(ChromecastEvent event);

        /**
         * The second argument receives the selected device's name, or null when the notification
         * carries no session or no device is selected.
         */
        void onMediaStatusUpdated(MediaItem mediaItem, String sessionId, int mediaState);

        void onThumbnailLoaded();

        /**
         * true when the app resumes, false when it is suspending.
         */
        void onVisibilityChanged(boolean visible);
    }

    /** The page whose content would be cast. */
    public interface ContentListener {
        void onMediaStatusUpdated(MediaItem mediaItem, String sessionId, int mediaState);
    }

    /**
     * Created lazily under the class lock and cleared by release.
     */
    private static ChromecastManager sInstance;

    /**
     * Guarded by this. Callbacks iterate a snapshot copy, so a listener may add or remove itself
     * during a callback without disturbing the loop.
     */
    private final List<ChromecastListener> listeners = new ArrayList<ChromecastListener>();
    /**
     * Only one content listener is held; each setContentListener call replaces it, and null means
     * none.
     */
    private ContentListener contentListener;
    private final ChromecastPageSwiper pageSwiper = new ChromecastPageSwiper(this);
    /**
     * Set by sendPlaylist. showPlaylistPage does nothing while it is null.
     */
    private MediaPresentationInfo playlist;
    /**
     * Used once: the next non-null cast passes it as the start position and then resets it to 0.
     * The (int) cast keeps only the low 32 bits.
     */
    private long resumePosition;
    private boolean screenOn = true;
    private Bitmap thumbnail;

    /**
     * Subscribing here is paired with the removals in release; instances come only from
     * getInstance.
     */
    private ChromecastManager() {
        NotificationCenter.getInstance().addObserver(this, MEDIA_STATUS);
        NotificationCenter.getInstance().addObserver(this, DEVICE_CHANGED);
        NotificationCenter.getInstance().addObserver(this, APP_SUSPENDING);
        NotificationCenter.getInstance().addObserver(this, APP_RESUMED);
    }

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized ChromecastManager getInstance() {
        if (sInstance == null) {
            sInstance = new ChromecastManager();
        }
        return sInstance;
    }

    public static synchronized boolean isInitialized() {
        return sInstance != null;
    }

    /** Drops the manager; with completely, the controller also leaves the receiver. */
    public static void release(boolean completely) {
        // The instance is taken and cleared under the lock, so a later getInstance builds a fresh
        // manager that subscribes again.
        ChromecastManager manager;
        synchronized (ChromecastManager.class) {
            manager = sInstance;
            sInstance = null;
        }
        if (manager != null) {
            NotificationCenter.getInstance().removeObserver(manager, MEDIA_STATUS);
            NotificationCenter.getInstance().removeObserver(manager, DEVICE_CHANGED);
            NotificationCenter.getInstance().removeObserver(manager, APP_SUSPENDING);
            NotificationCenter.getInstance().removeObserver(manager, APP_RESUMED);
            // When no manager exists, the controller is left untouched.
            ChromeController.destroyInstance(completely);
        }
    }

    public static boolean isEnabled() {
        return AppConfig.chromecastMode;
    }

    /** A cast device is selected. */
    public static boolean isConnected() {
        // isEnabled is checked first, so the controller is not touched when casting is switched
        // off in the config.
        return isEnabled() && ChromeController.getInstance().getCurrentDevice() != null;
    }

    /** A session with the receiver is running. */
    public static boolean isSessionActive() {
        return isEnabled() && ChromeController.getInstance().isSessionActive();
    }

    public static boolean isCastSessionActive() {
        return isSessionActive();
    }

    /** An item is being played on the receiver. */
    public static boolean isCasting() {
        return isConnected() && ChromeController.getInstance().isPlaybackActive();
    }

    public boolean isPlaying() {
        return isCasting();
    }

    public boolean hasAvailableDevices() {
        return isEnabled() && ChromeController.getInstance().isRouteAvailable();
    }

    public CastDevice2 getCastDevice() {
        return ChromeController.getInstance().getCurrentDevice();
    }

    public RemoteMediaPlayer2 getSession() {
        // Returns null while no session is running; the controller's session is not asked for in
        // that case.
        return isSessionActive() ? ChromeController.getInstance().getSession() : null;
    }

    public RemoteMediaPlayer2 getCurrentSession() {
        return getSession();
    }

    public MediaItem getCurrentMediaItem() {
        return ChromeController.getInstance().getCurrentMediaItem();
    }

    public synchronized void addListener(ChromecastListener listener) {
        // Duplicates are ignored, so a listener added twice gets each callback once and is removed
        // by a single removeListener.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(ChromecastListener listener) {
        listeners.remove(listener);
    }

    public void addChromecastListener(ChromecastListener listener) {
        addListener(listener);
    }

    public void removeChromecastListener(ChromecastListener listener) {
        removeListener(listener);
    }

    public synchronized void setContentListener(ContentListener listener) {
        contentListener = listener;
    }

    /**
     * Casts the item (a media item; null stops casting the current one). An item the receiver
     * cannot play is refused with its cast status; with direct, it is sent anyway.
     */
    public void castMediaItem(MediaItem item, boolean fromLastPosition, boolean direct) throws UncastableItemException {
        ChromeController controller = ChromeController.getInstance();
        try {
            controller.setMediaItemToCast(item, fromLastPosition, direct);
        } catch (CastErrorException e) {
            // The controller's error code is carried in the exception, so callers can read the
            // item's cast status.
            throw new UncastableItemException(e.getCode());
        }
        // A null item only stops casting: no start position is set, and the pending resume
        // position is kept for the next item.
        if (item != null) {
            controller.setStartPosition((int) resumePosition);
            resumePosition = 0;
            // A failure to start playback is logged, not thrown, so the caller cannot tell it
            // apart from a successful start.
            try {
                controller.play();
            } catch (Exception e) {
                Logger.error(TAG, "Failed to start casting", e);
            }
        }
    }

    public void cast(Object castItem, boolean fromLastPosition, boolean direct) throws UncastableItemException {
        // Anything that is not a MediaItem, null included, becomes null and stops the current
        // cast.
        castMediaItem(castItem instanceof MediaItem ? (MediaItem) castItem : null, fromLastPosition, direct);
    }

    public void startCasting(Object castItem, boolean fromLastPosition, boolean direct) throws UncastableItemException {
        cast(castItem, fromLastPosition, direct);
    }

    /** Casts the story's items as a slide show. */
    public void castStory(RealTimesGroup story) {
        // A refusal is only logged; callers get no signal.
        try {
            // The story as its cloud rendition, the form a receiver can play.
            castMediaItem(story.queryMediaItemForDevice(8), false, true);
        } catch (UncastableItemException e) {
            Logger.warn(TAG, "Story cannot be cast: " + e.getReason());
        }
    }

    public void sendPlaylist(int position, MediaPresentationInfo info) {
        playlist = info;
        // The page is cast at once, provided a device is connected.
        showPlaylistPage(position);
    }

    public void unloadPlaylist() {
        playlist = null;
    }

    /** Casts the page at the position of the playlist sent last. */
    public void showPlaylistPage(int position) {
        // The playlist stays stored even when no device is connected, so a later call made after
        // connecting still works.
        if (playlist == null || !isConnected()) {
            return;
        }
        Object page = playlist.getItemAtIndex(position);
        try {
            // A page that is not a MediaItem stops the current cast rather than keeping the
            // previous page.
            castMediaItem(page instanceof MediaItem ? (MediaItem) page : null, false, true);
        } catch (UncastableItemException e) {
            Logger.warn(TAG, "Page cannot be cast: " + e.getReason());
        }
    }

    public ChromecastPageSwiper getPageSwiper() {
        return pageSwiper;
    }

    public void setResumePosition(long position) {
        resumePosition = position;
    }

    public void play() throws Exception {
        ChromeController.getInstance().play();
    }

    public void pause() {
        ChromeController.getInstance().pause();
    }

    public void disconnect() {
        ChromeController.getInstance().disconnect();
    }

    public double getCurrentTime() throws ChromeSessionDisconnectedException {
        // Any failure from the controller, including having no session, is reported as a
        // disconnection, and the original exception is dropped.
        try {
            return ChromeController.getInstance().getPosition();
        } catch (Exception e) {
            throw new ChromeSessionDisconnectedException();
        }
    }

    public double getDuration() throws ChromeSessionDisconnectedException {
        try {
            return ChromeController.getInstance().getDuration();
        } catch (Exception e) {
            throw new ChromeSessionDisconnectedException();
        }
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public boolean isBitrateUnlimited() {
        return ChromeController.isMultirateEnabled();
    }

    public boolean supportsMp4() {
        return true;
    }

    public void onScreenOn() {
        screenOn = true;
    }

    public void onScreenOff() {
        screenOn = false;
    }

    /**
     * The copy is taken under the lock, so listener callbacks run without holding this object's
     * monitor.
     */
    private synchronized List<ChromecastListener> snapshot() {
        return new ArrayList<ChromecastListener>(listeners);
    }

    @Override
    public void handleNotification(String notification, Object data, Object sender) {
        if (MEDIA_STATUS.equals(notification)) {
            // data is expected to be the session or null; any other type throws ClassCastException
            // here.
            RemoteMediaPlayer2 session = (RemoteMediaPlayer2) data;
            MediaItem item = getCurrentMediaItem();
            // The device name is looked up only when the notification carries a session.
            CastDevice2 device = session != null ? ChromeController.getInstance().getCurrentDevice() : null;
            String receiverName = device != null ? device.getName() : null;
            int state = ChromeController.getInstance().getMediaState();
            for (ChromecastListener listener : snapshot()) {
                listener.onMediaStatusUpdated(item, receiverName, state);
            }
            ContentListener content;
            // Read under the lock but called outside it, like the listeners.
            synchronized (this) {
                content = contentListener;
            }
            if (content != null) {
                content.onMediaStatusUpdated(item, receiverName, state);
            }
        } else if (APP_SUSPENDING.equals(notification) || APP_RESUMED.equals(notification)) {
            for (ChromecastListener listener : snapshot()) {
                // One branch serves both names; the flag is true only for APP_RESUMED.
                listener.onVisibilityChanged(APP_RESUMED.equals(notification));
            }
        } else if (DEVICE_CHANGED.equals(notification)) {
            // Non-null data means a device was chosen; null means casting ended.
            ChromecastEvent event = data != null ? ChromecastEvent.SESSION_CONNECTED : ChromecastEvent.SESSION_DISCONNECTED;
            // The notification service keeps the cast controls while casting; it stops itself on
            // disconnect.
            if (data != null && App.getInstance() != null) {
                // Started only when the app instance exists, and only on connect.
                App.getInstance().startService(new Intent(App.getInstance(), ChromeCastNotificationService.class));
            }
            for (ChromecastListener listener : snapshot()) {
                listener.onEvent(event);
            }
        }
    }
}
