package com.altarel.IMP.device.twitter;

import android.content.Context;

import com.altarel.IMP.imagemanager.Image;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;

import unnamed.CloudUser;
import unnamed.MediaDevice;

/**
 * The Twitter account as a share device (type 4096). It is connected while the Twitter sign-in's
 * credentials are stored; shares go through TwitterSharer.
 */
public class TwitterDevice extends MediaDevice {
    public interface ShareCallback {
        void onShareComplete(TwitterDevice device, Exception exception);
    }

    private final TwitterSharer sharer;

    public TwitterDevice(Context context) {
        super(context, 4096, "TwitterDevice", "Twitter", 0);
        this.sharer = new TwitterSharer(this);
        if (TwitterClient.getInstance().hasAccessToken()) {
            setConnected(true);
            setState(3);
            new Thread(new Runnable() {
                public void run() {
                    fetchAccount();
                }
            }).start();
        }
    }

    /**
     * Reads the account the stored credentials sign in and keeps it as the device's account (an
     * invitation names it); false when it can't be read.
     */
    public boolean fetchAccount() {
        try {
            twitter4j.User me = TwitterClient.getInstance().getTwitter().verifyCredentials();
            CloudUser account = new CloudUser();
            account.setUserId(String.valueOf(me.getId()));
            account.setHandle(me.getScreenName());
            String[] names = String.valueOf(me.getName()).split(" ", 2);
            account.setGivenName(names[0]);
            account.setFamilyName(names.length > 1 ? names[1] : null);
            setManager(account);
            return true;
        } catch (Exception e) {
            unnamed.AppLog.error("RP-Twitter", "no account for the credentials: " + e.getMessage());
            return false;
        }
    }

    /** Connected and still holding the sign-in's credentials. */
    public boolean isSignedIn() {
        return isConnected() && TwitterClient.getInstance().hasAccessToken();
    }

    /** Tweets the note and the link; with items, their photos are attached. */
    public void share(URL url, String note, List<MediaItem> items, final unnamed.ShareCallback callback) {
        String text = note == null || note.length() == 0 ? url.toString() : note + " " + url;
        ShareCallback done = new ShareCallback() {
            public void onShareComplete(TwitterDevice device, Exception exception) {
                if (callback != null) {
                    callback.onComplete(device, exception);
                }
            }
        };
        if (items == null || items.isEmpty()) {
            sharer.share(text, done);
        } else {
            sharer.sharePhotos(items, new ArrayList<Image>(), items.size() - 1, text, done);
        }
    }

    public TwitterSharer getSharer() {
        return sharer;
    }

    @Override
    public boolean canPlay(MediaItem item) {
        return false;
    }

    @Override
    public boolean canUpload(MediaItem item) {
        return false;
    }

    @Override
    public boolean canRename(MediaItem item) {
        return false;
    }

    @Override
    public boolean canDelete(MediaItem item) {
        return false;
    }

    @Override
    public boolean canPlayGroup(MediaItemGroup group) {
        return false;
    }
}
