package com.altarel.IMP.medialibrary;

/**
 * A notification about another person's activity on a shared entity (a comment or a like).
 */
public class SocialNotification extends Notification
{
    public SocialNotification()
    {
        super();
    }

    /**
     * The person the notification is from, as a share participant.
     */
    public ShareParticipant buildParticipant()
    {
        ShareParticipant participant = new ShareParticipant();
        participant.setUserId(getStringValue(notificationUserId));
        participant.setSharedId(getStringValue(notificationUserId));
        participant.setFirstName(getStringValue(notificationFirstName));
        participant.setLastName(getStringValue(notificationLastName));
        return participant;
    }

    /** The comment the notification tells of, which the comments dialog scrolls to; null for a like. */
    public String getCommentId()
    {
        return getStringValue(notificationCommentId);
    }
}
