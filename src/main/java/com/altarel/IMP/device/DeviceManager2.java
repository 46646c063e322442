package com.altarel.IMP.device;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.cloud.ExternalLinkRequest;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaRecord;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.IMP.ui.viewcontroller.ViewController;

import java.util.List;

/**
 * The device hub: keeps what the user makes on this phone (albums, story copies, played stories)
 * in the library the account's devices sync from, and answers the account questions the hub
 * screens ask. The hub, the story server and device sync are features AppConfiguration turns on.
 */
public final class DeviceManager2 {
    private static DeviceManager2 instance;

    public static synchronized DeviceManager2 getInstance() {
        if (instance == null) {
            instance = new DeviceManager2();
        }
        return instance;
    }

    /** The signed-in cloud user's id; null while signed out. */
    public String getActiveUserId() {
        return ExternalLinkRequest.getUserId();
    }

    /** A hub option stored in the settings under its key; null when unset. */
    public String getOption(String key) {
        return AppSettings.getString(key, null);
    }

    /**
     * A new album (action 10: the album first, then its entities) is saved with its items before
     * the listener hears of it.
     */
    public ActionManager.ActionResultListener wrapListener(final ActionManager.ActionResultListener listener) {
        return new ActionManager.ActionResultListener() {
            @Override
            public void onActionResult(ActionManager sender, int type, String tag, List<MediaRecord> added,
                    List<MediaRecord> skipped, List<MediaRecord> failed, List<Exception> errors) {
                if (type == 10 && added != null && !added.isEmpty() && added.get(0) instanceof MediaItemGroup) {
                    MediaItemGroup album = (MediaItemGroup) added.get(0);
                    for (MediaRecord record : added.subList(1, added.size())) {
                        if (record instanceof MediaItem) {
                            album.addItem((MediaItem) record);
                        }
                    }
                    MediaLibrary.getInstance().saveEntity(album, null);
                }
                if (listener != null) {
                    listener.onActionResult(sender, type, tag, added, skipped, failed, errors);
                }
            }
        };
    }

    /** A story the story server answered with is synced before the listener hears of it. */
    public ActionManager.StoryActionListener wrapStoryListener(final ActionManager.StoryActionListener listener) {
        return new ActionManager.StoryActionListener() {
            @Override
            public void onStoryActionResult(RealTimesGroup inputStory, RealTimesGroup responseStory, Exception ex) {
                if (ex == null && responseStory != null) {
                    syncGroup(responseStory);
                }
                if (listener != null) {
                    listener.onStoryActionResult(inputStory, responseStory, ex);
                }
            }
        };
    }

    /** Saves the item under the cloud id it has on the account. */
    public void saveItem(MediaItem item, long remoteId) {
        item.setProperty(Long.valueOf(remoteId), MediaItem.cloudIdKey);
        MediaLibrary.getInstance().saveEntity(item, null);
    }

    /** Saves the story so the account's devices pick it up. */
    public void syncGroup(RealTimesGroup group) {
        MediaLibrary.getInstance().saveEntity(group, null);
    }

    /** A story played to the end of its presentation is synced. */
    public void onPresentationDismissed(RealTimesGroup group) {
        if (group != null) {
            syncGroup(group);
        }
    }

    /** Sharing a story needs an account: the handler runs once the user is signed in. */
    public void checkRealTimesSharingAllowed(ViewController.PresentationCompletionHandler handler) {
        UIUtils.dismissPresentation(handler, 1);
    }
}
