package backend.app.cloud.social;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.ShareEvent;

/**
 * What changed in one item's social info; posted as "sm.socialinfo.changed" (as data and sender).
 * Mask bits: 1 liked by me, 2 like state, 8 comment count, 0x10 comments.
 */
public class SocialInfoChange {
    public static final String NOTIFICATION = "sm.socialinfo.changed";
    public static final int LIKED = 1;
    public static final int LIKES = 2;
    public static final int COMMENT_COUNT = 8;
    public static final int COMMENTS = 0x10;

    private final MediaEntity entity;
    private final int mask;

    public SocialInfoChange(MediaEntity entity, int mask) {
        this.entity = entity;
        this.mask = mask;
    }

    public boolean affects(MediaEntity mediaEntity, String globalId) {
        return mediaEntity == entity;
    }

    public boolean matches(MediaEntity mediaEntity, ShareEvent shareEvent) {
        return mediaEntity == entity;
    }

    public int getChangeMask() {
        return mask;
    }

    public int getChangeTypes() {
        return mask;
    }

    public int getFlags() {
        return mask;
    }
}
