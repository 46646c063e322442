package com.altarel.IMP.suggestedstories;

/**
 * A person taking part in a shared story, known by cloud user id and display name.
 */
public class StoryParticipant {

    private final String userId;
    private final String displayName;

    public StoryParticipant(String userId, String displayName) {
        this.userId = userId;
        this.displayName = displayName;
    }

    public String getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
