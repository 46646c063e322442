package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryResult;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.application.App;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Finds the item a story's audio id names: a bundled track (asset://audio?p=name) becomes an item
 * of that asset, any other id is looked up in the library. Also makes the item of a new voice
 * narration.
 */
public final class AudioItemResolver {
    private static final int MEDIA_TYPE_AUDIO = 1;

    private AudioItemResolver() {
    }

    public static MediaItem resolve(String gpid, Theme.AudioAssetType type) {
        if (gpid == null) {
            return null;
        }
        URL url = new URL(gpid);
        if ("asset".equals(url.getScheme())) {
            MediaItem item = new MediaItem();
            item.setGlobalPersistentId(gpid);
            item.setPersistentId(gpid);
            item.setAssetUrl(url);
            item.setMediaType(MEDIA_TYPE_AUDIO);
            item.setTitle(url.getQueryParam("p"));
            return item;
        }
        MediaQuery query = new MediaQuery(0);
        query.addPredicate(new MediaPropertyPredicate(gpid, MediaEntity.GLOBAL_PERSISTENT_ID, 0));
        MediaQueryResult<MediaItem> result = MediaLibrary.getInstance().queryAll(query);
        if (result == null || result.isEmpty()) {
            Logger.warn("RP-RealTimes", "Audio item not found: " + gpid + " (" + type + ")");
            return null;
        }
        return result.getFirst();
    }

    public static MediaItem resolve(String gpid) {
        return resolve(gpid, null);
    }

    public static MediaItem getAudioItem(String gpid, Theme.AudioAssetType type) {
        return resolve(gpid, type);
    }

    public static MediaItem resolveAudioItem(String gpid, Theme.AudioAssetType type) {
        return resolve(gpid, type);
    }

    /** Whether the media at url can be had: a local file that exists, a bundled asset, or a network URL. */
    public static boolean exists(URL url) {
        if (url == null) {
            return false;
        }
        if (url.isFile()) {
            return new File(url.getPath()).exists();
        }
        if ("asset".equals(url.getScheme())) {
            try {
                InputStream in = App.getAppContext().getAssets().open(url.getQueryParam("p"));
                in.close();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return url.isNetwork();
    }

    public static boolean exists(String gpid) {
        MediaItem item = resolve(gpid);
        return item != null && exists(item.getUrl());
    }

    /** The item of a new narration of group: an m4a file in the app's narration folder. */
    public static MediaItem createRecordingItem(RealTimesGroup group) {
        File dir = new File(App.getAppContext().getFilesDir(), "narrations");
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.error("RP-RealTimes", "Cannot create narration folder " + dir);
        }
        File file = new File(dir, "narration_" + Math.abs(String.valueOf(group.getPersistentId()).hashCode())
                + "_" + System.currentTimeMillis() + ".m4a");
        URL url = URL.fromFile(file);
        MediaItem item = new MediaItem();
        item.setGlobalPersistentId(url.toString());
        item.setPersistentId(url.toString());
        item.setAssetUrl(url);
        item.setMediaType(MEDIA_TYPE_AUDIO);
        item.setTitle(file.getName());
        return item;
    }
}
