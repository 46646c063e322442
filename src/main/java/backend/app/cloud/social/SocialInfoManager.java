/*
 * Caches one SocialInfo per media entity, created on first request, and updates likes
 * optimistically. setLiked changes the flag and the count at once, posts a change notification,
 * then asks the cloud device and undoes the change if the cloud reports an error. Comment counts
 * arrive from outside through setCommentCount, and every change goes out through notifyChange as a
 * SocialInfoChange.
 */
package backend.app.cloud.social;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the social info (likes, comment count) of shared items and changes the like through the
 * cloud. A like counts once: liking an item already liked changes nothing.
 */
public final class SocialInfoManager {
    private static SocialInfoManager instance;
    private final Map<MediaEntity, SocialInfo> infos = new HashMap<MediaEntity, SocialInfo>();

    public static synchronized SocialInfoManager getInstance() {
        if (instance == null) {
            instance = new SocialInfoManager();
        }
        return instance;
    }

    private SocialInfoManager() {
    }

    /**
     * globalId is not used. The entity alone, as HashMap compares it, picks the cached info, and a
     * missing one is created and kept.
     */
    public synchronized SocialInfo getSocialInfo(MediaEntity entity, String globalId) {
        SocialInfo info = infos.get(entity);
        if (info == null) {
            info = new SocialInfo();
            infos.put(entity, info);
        }
        return info;
    }

    /**
     * The share event is ignored, so every overload shares one cache entry per entity.
     */
    public SocialInfo getSocialInfo(MediaEntity entity, ShareEvent event) {
        return getSocialInfo(entity, (String) null);
    }

    public SocialInfo getLikeState(MediaEntity entity, ShareEvent event) {
        return getSocialInfo(entity, event);
    }

    /** Sets my like; the count follows at once and the cloud is told. */
    public void setLiked(final MediaEntity entity, ShareEvent event, final boolean liked) {
        final SocialInfo info = getSocialInfo(entity, event);
        synchronized (this) {
            // Setting the state already held returns early, so a repeated like neither changes the
            // count nor reaches the cloud.
            if (info.isLiked() == liked) {
                return;
            }
            info.setLiked(liked);
            // A count of 4 becomes 5 on a like and 3 on an unlike; it never goes below zero.
            info.setLikeCount(Math.max(0, info.getLikeCount() + (liked ? 1 : -1)));
        }
        // Posted after leaving the lock, so listeners do not run while the lock is held.
        notifyChange(entity, SocialInfoChange.LIKED | SocialInfoChange.LIKES);
        CloudDevice cloud = (CloudDevice) DeviceManager.getInstance().getDevice(8);
        // Without a cloud device the local change stays and nothing is sent.
        if (cloud != null) {
            cloud.setLike(entity, event, liked, new CloudDevice.ShareEventCallback() {
                @Override
                public void onLikeUpdated(Device device, MediaEntity e, ShareEvent ev, Exception error) {
                    if (error != null) {
                        Logger.error("RP-Social", "Like update failed", error);
                        boolean reverted = false;
                        synchronized (SocialInfoManager.this) {
                            // Undoes the change only while the state is still what this call set.
                            // If a like is followed by an unlike before the failure arrives,
                            // isLiked is already false and nothing is undone. A count of 5 after a
                            // failed like goes back to 4.
                            if (info.isLiked() == liked) {
                                info.setLiked(!liked);
                                info.setLikeCount(Math.max(0, info.getLikeCount() + (liked ? -1 : 1)));
                                reverted = true;
                            }
                        }
                        if (reverted) {
                            notifyChange(entity, SocialInfoChange.LIKED | SocialInfoChange.LIKES);
                        }
                    }
                }
            });
        }
    }

    /** Records the comment count the cloud reports. */
    public void setCommentCount(MediaEntity entity, int count) {
        SocialInfo info = getSocialInfo(entity, (String) null);
        // Posts a notification only when the count differs, so reloads that report the same number
        // post nothing.
        if (info.getCommentCount() != count) {
            info.setCommentCount(count);
            notifyChange(entity, SocialInfoChange.COMMENT_COUNT);
        }
    }

    public void notifyChange(MediaEntity entity, int mask) {
        SocialInfoChange change = new SocialInfoChange(entity, mask);
        // The change object is posted as both the data and the sender, so listeners can read it
        // from either.
        NotificationCenter.getInstance().postNotification(SocialInfoChange.NOTIFICATION, change, change);
    }
}
