package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaSortOrder;
import com.altarel.IMP.medialibrary.ShareParticipant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The signed-in user's share participants as the library keeps them, read on the caller's thread.
 */
public final class ShareParticipantStore {
    private ShareParticipantStore() {
    }

    /**
     * The people the user shared with, most recent first: participants with a share-to date, or
     * created by a share from this device (creation date), newest of the two first.
     */
    public static List<ShareParticipant> getRecentShareParticipants() {
        List<ShareParticipant> recent = new ArrayList<ShareParticipant>();
        for (ShareParticipant participant : queryParticipants()) {
            if (lastShared(participant) != null) {
                recent.add(participant);
            }
        }
        Collections.sort(recent, new Comparator<ShareParticipant>() {
            @Override
            public int compare(ShareParticipant p1, ShareParticipant p2) {
                return lastShared(p2).compareTo(lastShared(p1));
            }
        });
        return recent;
    }

    /** The participants that are cloud users (they have a cloud user id). */
    public static List<ShareParticipant> getCloudShareParticipants() {
        List<ShareParticipant> users = new ArrayList<ShareParticipant>();
        for (ShareParticipant participant : queryParticipants()) {
            if (participant.getRealtimesUserId() != null) {
                users.add(participant);
            }
        }
        return users;
    }

    private static List<ShareParticipant> queryParticipants() {
        MediaQuery query = MediaQuery.queryDeviceSorted(new MediaSortOrder(ShareParticipant.lastSharedToDate, false));
        return MediaLibrary.getInstance().<ShareParticipant>query(query);
    }

    private static Date lastShared(ShareParticipant participant) {
        Date sharedTo = participant.getLastSharedToDate();
        Date created = participant.getCreationDate();
        if (sharedTo == null) {
            return created;
        }
        return created != null && created.after(sharedTo) ? created : sharedTo;
    }
}
