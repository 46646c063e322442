/*
 * Keeps the last loaded comment list per media entity and talks to the cloud device about
 * comments. getComments returns the cached response at once, or an empty one with hasData false,
 * and always starts a reload. The reload's callback stores the new response, passes the count to
 * SocialInfoManager and posts the comments change only when the ids differ. Post, update and
 * delete each report to their callback and, on success, start the same reload, so listeners see
 * the new list through the notification rather than a return value.
 */
package base.app.api.social;

import app.core.lib.social.Comment;
import backend.app.cloud.social.SocialInfo;
import backend.app.cloud.social.SocialInfoChange;
import backend.app.cloud.social.SocialInfoManager;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.ShareEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Comments on shared items: getComments answers from what was last loaded and starts a reload;
 * post, edit and delete go to the cloud and reload the list. Each change is announced as a
 * SocialInfoChange with the comments bit.
 */
public final class SocialManager {
    /**
     * The three callbacks have the same shape; comment is null when a post fails.
     */
    public interface PostCallback {
        void onComplete(SocialManager sm, MediaEntity mediaEntity, ShareEvent shareEvent, StoryOwner comment, Exception error);
    }

    public interface UpdateCallback {
        void onComplete(SocialManager sm, MediaEntity mediaEntity, ShareEvent shareEvent, StoryOwner comment, Exception error);
    }

    public interface DeleteCallback {
        void onComplete(SocialManager sm, MediaEntity mediaEntity, ShareEvent shareEvent, StoryOwner comment, Exception error);
    }

    private static SocialManager instance;
    /**
     * Only loadComments' callback writes this map and getComments reads it, both under this
     * object's lock.
     */
    private final Map<MediaEntity, CommentsResponse> comments = new HashMap<MediaEntity, CommentsResponse>();

    public static synchronized SocialManager getInstance() {
        if (instance == null) {
            instance = new SocialManager();
        }
        return instance;
    }

    private SocialManager() {
    }

    public SocialInfo getSocialInfo(MediaEntity entity, ShareEvent event) {
        return SocialInfoManager.getInstance().getSocialInfo(entity, event);
    }

    public CommentsResponse getComments(MediaEntity entity, ShareEvent event) {
        CommentsResponse response;
        // Only the map read is locked; the reload runs outside the lock.
        synchronized (this) {
            response = comments.get(entity);
        }
        loadComments(entity, event);
        // This returns before the reload answers, so the first call for an entity gives an empty
        // list with hasData false.
        return response != null ? response : new CommentsResponse(null, null, false);
    }

    private CloudDevice cloud() {
        return (CloudDevice) DeviceManager.getInstance().getDevice(8);
    }

    private void loadComments(final MediaEntity entity, ShareEvent event) {
        CloudDevice cloud = cloud();
        // With no cloud device nothing is loaded, and the cache keeps what it has.
        if (cloud == null) {
            return;
        }
        cloud.fetchComments(entity, event, new CloudDevice.CommentListCallback() {
            @Override
            public void onCommentsLoaded(Device device, MediaEntity e, ShareEvent ev, List<Comment> loaded, Exception error) {
                CommentsResponse old;
                synchronized (SocialManager.this) {
                    old = comments.get(entity);
                    // On success the list is copied. On error the old comments, if any, are kept
                    // alongside the error. loaded is true either way, so hasData means a load
                    // answered, not that it succeeded.
                    CommentsResponse response = error == null
                            ? new CommentsResponse(new ArrayList<StoryOwner>(loaded), null, true)
                            : new CommentsResponse(old != null ? old.getComments() : null, error, true);
                    comments.put(entity, response);
                }
                if (error == null) {
                    // Compared against the response just replaced; a first load always counts as
                    // changed.
                    boolean changed = old == null || !sameIds(old.getComments(), loaded);
                    // Every successful load passes its count on, keyed by the entity from the
                    // outer call. SocialInfoManager posts its own notice only when the number
                    // changes.
                    SocialInfoManager.getInstance().setCommentCount(entity, loaded.size());
                    if (changed) {
                        SocialInfoManager.getInstance().notifyChange(entity, SocialInfoChange.COMMENTS);
                    }
                }
            }
        });
    }

    private static boolean sameIds(List<StoryOwner> a, List<Comment> b) {
        // Compares ids in order: [a, b] against [b, a] counts as changed, while two null ids count
        // as equal. A comment whose text changed but whose id did not counts as unchanged.
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            String id = a.get(i).getId();
            if (id == null ? b.get(i).getId() != null : !id.equals(b.get(i).getId())) {
                return false;
            }
        }
        return true;
    }

    public void postComment(final MediaEntity entity, final ShareEvent event, final String text, final PostCallback callback) {
        CloudDevice cloud = cloud();
        if (cloud == null) {
            // Without a cloud device the callback runs at once, on the calling thread, with an
            // error.
            callback.onComplete(this, entity, event, null, new Exception("not signed in"));
            return;
        }
        cloud.addComment(entity, event, text, new CloudDevice.CommentCallback() {
            @Override
            public void onCommentAdded(Device device, MediaEntity e, ShareEvent ev, String commentId, Exception error) {
                // Built locally from the returned id and the posted text, with the current time
                // and no author. The callback gets it before the reload starts.
                StoryOwner comment = error == null ? new StoryOwner(commentId, text, null, null, null, null, new java.util.Date()) : null;
                callback.onComplete(SocialManager.this, entity, event, comment, error);
                if (error == null) {
                    loadComments(entity, event);
                }
            }
        });
    }

    public void updateComment(final MediaEntity entity, final ShareEvent event, final StoryOwner comment, final String text,
            final UpdateCallback callback) {
        CloudDevice cloud = cloud();
        if (cloud == null) {
            callback.onComplete(this, entity, event, comment, new Exception("not signed in"));
            return;
        }
        cloud.updateComment(entity, event, comment.getId(), text, new Device.OperationCallback() {
            @Override
            public void onCompleted(Device device, Exception error) {
                if (error == null) {
                    // The caller's comment object is updated in place and the reload starts before
                    // the callback runs.
                    comment.setText(text);
                    loadComments(entity, event);
                }
                callback.onComplete(SocialManager.this, entity, event, comment, error);
            }
        });
    }

    public void deleteComment(final MediaEntity entity, final ShareEvent event, final StoryOwner comment, final DeleteCallback callback) {
        CloudDevice cloud = cloud();
        if (cloud == null) {
            callback.onComplete(this, entity, event, comment, new Exception("not signed in"));
            return;
        }
        cloud.deleteComment(entity, event, comment.getId(), new Device.OperationCallback() {
            @Override
            public void onCompleted(Device device, Exception error) {
                if (error == null) {
                    // The same comment object goes back to the callback on success and on failure.
                    loadComments(entity, event);
                }
                callback.onComplete(SocialManager.this, entity, event, comment, error);
            }
        });
    }
}
