package com.altarel.IMP.device.cloud;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.ShareParticipant;

import java.util.ArrayList;
import java.util.List;

/**
 * Changes read from the cloud for the library to reconcile: items and collections (deleted ones
 * in entities/itemGroups, every listed one in items/groups) and the share participants (the
 * listed ones in ownedParticipants, the deleted ones in participants).
 */
public class ChangeSet {
    public final List<MediaItem> entities = new ArrayList<MediaItem>();
    public final List<MediaItem> items = new ArrayList<MediaItem>();
    public final List<MediaItemGroup> itemGroups = new ArrayList<MediaItemGroup>();
    public final List<MediaItemGroup> groups = new ArrayList<MediaItemGroup>();
    public final List<ShareParticipant> participants = new ArrayList<ShareParticipant>();
    public final List<ShareParticipant> ownedParticipants = new ArrayList<ShareParticipant>();

    /**
     * Adds library records: items and collections go to the listed ones, and also to the changed
     * ones unless they are only kept (changed false).
     */
    public void addAll(Iterable<?> records, boolean changed) {
        if (records == null) {
            return;
        }
        for (Object record : records) {
            if (record instanceof MediaItem) {
                items.add((MediaItem) record);
                if (changed) {
                    entities.add((MediaItem) record);
                }
            } else if (record instanceof MediaItemGroup) {
                groups.add((MediaItemGroup) record);
                if (changed) {
                    itemGroups.add((MediaItemGroup) record);
                }
            } else if (record instanceof ShareParticipant) {
                ownedParticipants.add((ShareParticipant) record);
            }
        }
    }

    /** Adds another change set's contents to this one. */
    public void addChanges(ChangeSet other) {
        entities.addAll(other.entities);
        items.addAll(other.items);
        itemGroups.addAll(other.itemGroups);
        groups.addAll(other.groups);
        participants.addAll(other.participants);
        ownedParticipants.addAll(other.ownedParticipants);
    }

    public boolean isEmpty() {
        return entities.isEmpty() && items.isEmpty() && itemGroups.isEmpty() && groups.isEmpty()
                && participants.isEmpty() && ownedParticipants.isEmpty();
    }
}
