/*
 * A MediaDevice that signs in to Facebook and mirrors the uploaded and shared video groups into
 * the media library. Sign-in starts in fetchDetails, or when the enabled attribute turns on, by
 * attaching a FacebookLoginFragment; it finishes when the login notification reaches
 * handleNotification, which records the permission level and sets state 3. A refresh through
 * connectTo fetches friends from FriendsCache, hands them to SharedMediaLoader with this device as
 * listener, and reconciles the loaded items in onMediaLoaded. connecting, pendingCallback and
 * connectRequest track one login at a time, and disconnectFacebook undoes a sign-in.
 */
package unnamed;

import com.altarel.util.URL;

import com.altarel.util.NotificationCenter;
import android.content.Context;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FacebookDevice extends MediaDevice implements Observer, MediaListener {
    /**
     * True from startLogin until the login notification is handled; while it is set, fetchDetails
     * refuses a second sign-in and handleNotification accepts results.
     */
    private boolean connecting = false;
    private ItemTransfer friendsFetcher;
    private SharedMediaLoader friendsRecon;
    private FriendsCache mediaSync;
    /**
     * Permission level from the last sign-in: 2 or more counts as logged in, 4 or more as extended
     * access, and it is 0 after disconnectFacebook.
     */
    private int connectionLevel;
    /**
     * A null or old date lets canRefresh pass its one-hour test; clearFriendsData sets the epoch
     * for the same effect.
     */
    private Date lastRefreshDate;
    /**
     * Callback for the login in progress; it gets a null error on success and is cleared once the
     * notification is handled.
     */
    private DeviceErrorCallback pendingCallback;
    private FacebookLoginFragment connectRequest;

    public FacebookDevice(Context context) {
        // Registers for the login notification first, and starts in state 3 with FacebookManager's
        // level when a session is already logged in.
        super(context, 512, "FacebookDevice", "Facebook", 0);

        NotificationCenter.getInstance().addObserver(this, "login_complete_notification");

        if (FacebookManager.getInstance().isLoggedIn()) {
            this.connectionLevel = FacebookManager.getInstance().getPermissionLevel();
            setState(3);
        }
        this.friendsFetcher = new ItemTransfer(this);
        this.friendsRecon = new SharedMediaLoader();
        this.mediaSync = new FriendsCache(this);
    }

    private void connectFromCache(DeviceErrorCallback callback) {
        // Uses the level saved by the last successful login; with none saved (0) it returns
        // without starting a login or calling the callback.
        int level = (int) AppUtils.getLongPreference("connection_level", 0L);
        if (level > 0) {
            AppLog.info("RP-Facebook", "Trying to connect with cached conn level: " + level);
            this.pendingCallback = callback;
            startLogin(level);
        }
    }

    private void connectAtLevel(DeviceErrorCallback callback, int level) {
        // Example: connected at level 4 and asked for 2, no login runs, and the callback gets a
        // null error, the same signal handleLoginSuccess sends.
        if ((FacebookManager.getInstance().isLoggedIn()) && (level <= this.connectionLevel)) {
            AppLog.info("RP-Facebook", "Already connected with a higher level (" + this.connectionLevel + ") than requested (" + level + ")");

            connect(1);
            if (callback != null)
                callback.onError(this, null);
        } else {
            AppLog.info("RP-Facebook", "Trying to connect with requested conn level: " + level);
            this.pendingCallback = callback;
            startLogin(level);
        }
    }

    private void startLogin(int level) {
        // The result comes back as login_complete_notification, which handleNotification acts on
        // only while connecting is true.
        this.connecting = true;
        this.connectRequest = new FacebookLoginFragment();
        this.connectRequest.attach(getId(), level);
    }

    /**
     * clearToken true (sign-out through onStart) also erases the stored token; false (close) only
     * closes the session. A failure is logged and the remaining steps are skipped.
     */
    private void disconnectFacebook(boolean clearToken) {
        try {
            shutdownServices();
            disconnect();

            Session session = Session.getActiveSession();

            if ((session != null) && (!session.isClosed())) {
                if (clearToken) {
                    session.closeAndClearTokenInformation();
                } else {
                    session.close();
                }
                // After this, Session.getActiveSession() returns null until a new login opens one.
                Session.setActiveSession(null);
            }
            this.connectionLevel = 0;

            setState(0);
            setManager(null);
        } catch (Exception e) {
            AppLog.warning("RP-Facebook", "Error during closing of facebook device", e);
        }
    }

    public static int getFacebookVideoType(MediaItem item) {
        int type = 0;
        Set groupNames = new HashSet(item.getGroupNameList());

        // Checked in a fixed order, so an item in both the liked and uploaded groups gets 32; an
        // item in none of them gets 0.
        if (groupNames.contains("__FB_LIKED_VIDEOS")) {
            type = 32;
        } else if (groupNames.contains("__FB_SHARED_VIDEOS")) {
            type = 64;
        } else if (groupNames.contains("__FB_UPLOADED_VIDEOS")) {
            type = 2;
        }
        return type;
    }

    private boolean canRefresh(int force) {
        boolean res = false;
        // Example with force 0: a refresh 30 minutes ago gives 1,800,000 ms, under 3,600,000, so
        // no refresh; after 61 minutes it passes. force non-zero skips only this age test, not the
        // other checks.
        if (!isConnected() && isLoggedIn() &&
                ((force != 0) || (lastRefreshDate == null) ||
                        (new Date().getTime() - this.lastRefreshDate.getTime() >= 3600000L))) {
            if (Session.getActiveSession() != null && Session.getActiveSession().isOpened())
                res = true;
            else
                AppLog.info("RP-Facebook", "Need to call connect before refresh!!");
        }

        return res;
    }

    private void clearFriendsData() {
        if (this.mediaSync != null) {
            this.mediaSync.reset();
        }
        // The epoch date makes the next canRefresh pass its age test.
        this.lastRefreshDate = new Date(0L);
        syncMediaGroups();
    }

    public static boolean isFacebookUploadedVideo(MediaItem item) {
        return getFacebookVideoType(item) == 2;
    }

    final void clearRefreshDate() {
        this.lastRefreshDate = null;
    }

    private boolean isDifferentUser(String userId) {
        return !userId.equals(AppUtils.getStringPreference("last_user_facebook_id", ""));
    }

    private synchronized void syncMediaGroups() {
        MediaLibrary library = MediaLibrary.getInstance();
        FacebookMediaItems.getInstance().reset();
        library.reconcileGroups(getId(), new ArrayList(), new ArrayList());
    }

    private void handleLoginSuccess(FriendResult result) {
        // Only results addressed to this device's id are handled; for others handleNotification
        // still ends the login, leaving the device's state as it was.
        if (getId().equals(result.getName())) {
            // When the signed-in account differs from the one saved last time, the friends cache
            // and library groups are cleared before the new id is saved.
            if (isDifferentUser(result.getFriend().getFacebookId())) {
                clearFriendsData();

                AppUtils.setStringPreference("last_user_facebook_id", result.getFriend().getFacebookId());
            }
            setManager(new CloudUser(result.getFriend()));
            this.connectionLevel = result.getCode();

            // Saved so connectFromCache can ask for the same level on a later restore.
            AppUtils.setLongPreference("connection_level", this.connectionLevel);
            AppLog.info("RP-Facebook", "Successfully connected with connection level: " + this.connectionLevel);

            setState(3);
            NotificationCenter.getInstance().postNotification("fb.user.did.sign.in", null, this);

            if (this.pendingCallback != null) {
                connect(1);
                this.pendingCallback.onError(this, null);
            }
        }
    }

    void onFriendsLoaded(List<AccountInfo> list) {
        // A null list ends the refresh through disconnect(); otherwise the list goes to the loader
        // with the current manager and this device as listener.
        if (list == null) {
            AppLog.error("RP-Facebook", "List of friends is null!!");
            disconnect();
        } else {
            this.friendsRecon.load(list, getManager(), this);
        }
    }

    private void handleLoginError(FriendResult result) {
        // Maps the error to a DeviceException2 code: cancel gives 9040101; an authorization
        // failure with no network, or whose message contains UnknownHostException, gives 7800003;
        // any other authorization failure gives 9040100; anything else gives 9040102. Without a
        // pending callback nothing is reported.
        Exception error = result.getError();

        if ((error instanceof FacebookOperationCanceledException)) {
            AppLog.info("RP-Facebook", "Facebook login was canceled!");
            if (this.pendingCallback != null)
                this.pendingCallback.onError(this, new DeviceException2(9040101, "", ""));
        } else if ((result.getError() instanceof FacebookAuthorizationException)) {
            AppLog.info("RP-Facebook", "Facebook login not possible for error");
            AppLog.error("RP-Facebook", error.getMessage());

            if ((!NetworkMonitor2.getInstance().isNetworkAvailable()) || (result.getError().getMessage().contains("UnknownHostException"))) {
                if (this.pendingCallback != null)
                    this.pendingCallback.onError(this, new DeviceException2(7800003, "", ""));
            } else {
                if (this.pendingCallback != null)
                    this.pendingCallback.onError(this, new DeviceException2(9040100, "", ""));
            }
        } else {
            AppLog.info("RP-Facebook", "Facebook login not possible for error");
            if (this.pendingCallback != null)
                this.pendingCallback.onError(this, new DeviceException2(9040102, "", ""));
        }
    }

    private void shutdownServices() {
        // Each helper is checked for null before it is stopped.
        if (this.friendsRecon != null) {
            this.friendsRecon.cancelTasks();
        }
        if (this.friendsFetcher != null) {
            this.friendsFetcher.release();
        }
        if (this.mediaSync != null)
            this.mediaSync.release();
    }

    private List<MediaItemGroup> getMediaGroups() {
        List groups = new ArrayList();

        groups.add(FacebookMediaItems.getInstance().getUploadedVideosGroup());
        groups.add(FacebookMediaItems.getInstance().getSharedVideosGroup());
        return groups;
    }

    public void fetchFriendMediaWithOptions(URL url, String uri, HashMap<String, Object> parameters, DeviceOperationCallback callback) {
        // The wrapper clears lastRefreshDate after the callback, so the next connectTo is not held
        // back by the one-hour rule.
        this.friendsFetcher.sendWithGroup(url, uri, parameters, new ForwardingDeviceCallback(this, callback));
    }

    public void fetchFriendMedia(URL url, String source, DeviceOperationCallback callback) {
        this.friendsFetcher.sendToRemote(url, source, callback);
    }

    public void fetchMediaItem(MediaItem mediaItem, HashMap<String, Object> parameters, DeviceOperationCallback callback) {
        this.friendsFetcher.copyItemFile(mediaItem, parameters, callback);
    }

    @Override
    public void fetchFile(MediaItem mediaItem, String name, String cacheControl, FileCallback callback)
    {
        // Nothing is downloaded: the callback gets the item's own URL and null as its second
        // argument.
        URL url = mediaItem.getUrl();

        callback.onFile(url,null);
    }

    @Override
    public void connectTo(String remoteId, int force)
    {
        AppLog.debug("RP-Facebook", "beginRefreshGroupWithOptions called");
        // setConnected(true) is set before the friends fetch, and the load paths end with
        // disconnect(), while canRefresh requires the device not to be connected.
        if (canRefresh(force))
        {
            AppLog.info("RP-Facebook", "Starting the refresh of facebook device");
            setConnected(true);
            this.mediaSync.getFriends(false, new FriendsFetchCallback(this));
        }
    }

    public synchronized void fetchFriends(boolean forceRefresh, FriendsListener listener) {
        this.mediaSync.getFriends(forceRefresh, listener);
    }

    @Override
    public void handleNotification(String name, Object value, Object param) {
        // Ignored unless a login this device started is pending.
        if (this.connecting && "login_complete_notification".equals(name)) {
            FriendResult result = (FriendResult) value;
            if (result.getError() == null) {
                handleLoginSuccess(result);
            } else {
                handleLoginError(result);
            }
            // Whatever the outcome, the fragment is detached and the pending state cleared, so the
            // next fetchDetails can start a new login.
            if (this.connectRequest != null) {
                this.connectRequest.detach();
                this.connectRequest = null;
            }
            this.pendingCallback = null;
            this.connecting = false;
        }
    }

    @Override
    public void fetchDetails(HashMap<String, Object> parameters, DeviceErrorCallback callback)
    {
        // super.fetchDetails runs first, even when the call is then refused because a login is
        // pending.
        super.fetchDetails(parameters, callback);

        if (this.connecting) {
            if (callback != null)
                callback.onError(this, new Exception(App.getInstance().getString(R.string.fb_exception_already_connecting)));
        }

        else {

            boolean autoConnect;
            if (this.getAttribute("dev.prop.autoconnect") == Boolean.TRUE) autoConnect = true;
            else autoConnect = false;

            // The cached level is used only for a restore request on an autoconnect device;
            // otherwise the requested connection_level, or 1 when it is absent, goes to
            // connectAtLevel. Example: the enabled-attribute path passes connection_restore true
            // with no callback, so an autoconnect device restores without reporting.
            if ((parameters == null) || (!Boolean.valueOf(true).equals(parameters.get("connection_restore"))) || (!autoConnect)) {
                connectAtLevel(callback, (parameters != null) && (parameters.get("connection_level") != null) ? ((Integer) parameters.get("connection_level")).intValue() : 1);
            } else {
                connectFromCache(callback);
            }
        }
    }

    @Override
    public void onMediaLoaded(List<MediaItem> list) {
        if (isLoggedIn()) {
            AppLog.info("RP-Facebook", "Reconciling " + list.size() + " media items.");

            this.mediaSync.filterSelected(list);

            MediaLibrary.getInstance().reconcileGroups(getId(), list, getMediaGroups());
            // The date is set only when logged in, but disconnect() runs either way, ending the
            // refresh.
            this.lastRefreshDate = new Date();
        }
        disconnect();
    }

    public boolean isLoggedIn() {
        // Levels 0 and 1 are not logged in, and 1 is the default level connectAtLevel asks for.
        return this.connectionLevel >= 2;
    }

    public boolean hasExtendedAccess() {
        return this.connectionLevel >= 4;
    }

    @Override
    public boolean canPlay(MediaItem mediaItem) {
        boolean res = false;
        int i = mediaItem.getFlags();

        // Plays only when flag bit 0x200 is clear, getState2() is 3, one of the low five flag bits
        // is set and the media type has a bit in 0xFF00. Example: flags 0x04 with media type
        // 0x0100 plays; flags 0x204 does not.
        if (((i & 0x200) == 0) && (getState2() == 3)) {
            int f = mediaItem.getMediaType();

            if ((((i & 0x1C) != 0) || ((i & 0x3) != 0)) && ((f & 0xFF00) != 0)) {
                res = true;
            }
        }
        return res;
    }

    @Override
    public boolean canPlayGroup(MediaItemGroup group) {
        return false;
    }

    @Override
    public TransferTask queueTransfer(MediaItem item) throws RetryAfterException2, InsufficientStorageException {
        return super.queueTransfer(item);
    }

    @Override
    public boolean canDelete(MediaItem item) {
        return false;
    }

    @Override
    public boolean canRename(MediaItem item) {
        return false;
    }

    @Override
    public boolean canBrowse(MediaItem item) {
        return false;
    }

    @Override
    public boolean canUpload(MediaItem item) {
        return false;
    }

    @Override
    protected void onAttributeChanged(Object value, String name) {
        // Turning dev.prop.enabled on restores the connection with no callback; any other value
        // signs out through onStart().
        if (name.equals("dev.prop.enabled")) {
            if(value == Boolean.TRUE)
            {
                HashMap<String, Object> params = new HashMap<String, Object>();

                params.put("connection_restore", Boolean.valueOf(true));

                this.fetchDetails(params, null);

            } else {
                onStart();
            }
        }
    }

    @Override
    public void onStart() {
        // Acts only in a non-zero state: it signs out, clears the token, resets the cached level
        // to 0 so connectFromCache will not reconnect, and posts the sign-out notification.
        if (getState2() != 0) {
            super.onStart();
            disconnectFacebook(true);
            AppUtils.setLongPreference("connection_level", 0L);
            NotificationCenter.getInstance().postNotification("fb.user.did.sign.out", null, this);
        }
    }

    @Override
    public boolean requiresAuth() {
        return true;
    }

    @Override
    public void close()
    {
        // Unlike onStart, this keeps the stored token and the cached level, so a later restore can
        // sign in again.
        super.close();

        disconnectFacebook(false);
    }
}
