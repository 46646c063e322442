package com.altarel.IMP.suggestedstories;

import com.altarel.IMP.device.User;
import com.altarel.util.URL;

import java.util.Date;

/**
 * A comment on a story together with the person who wrote it: the comment's id, text and time,
 * and the writer's cloud user id, display name and avatar.
 */
public class StoryOwner {

    private final String id;
    private final String userId;
    private final String displayName;
    private final String text;
    private final URL imageUrl;
    private final Date timestamp;

    public StoryOwner(String id, String userId, String displayName, String text, URL imageUrl, Date timestamp) {
        this.id = id;
        this.userId = userId;
        this.displayName = displayName;
        this.text = text;
        this.imageUrl = imageUrl;
        this.timestamp = timestamp;
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getText() {
        return text;
    }

    public URL getImageUrl() {
        return imageUrl;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /** True when the comment was written by the given user (matched by cloud id). */
    public boolean isOwnedBy(User user) {
        return user != null && userId != null && userId.equals(user.getCloudId());
    }
}
