package com.altarel.IMP.device.cloud;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.ShareParticipant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gathers the changes of several media sources (my media, shared to me, and the people sharing)
 * so they are applied to the library in one pass.
 */
public class ChangeCollector {

    final ChangeSet changes = new ChangeSet();
    private int sourceMask;

    /** Adds a source's changes; sourceIndex tells which source they came from. */
    public void addChanges(ChangeSet set, int sourceIndex) {
        if (set != null) {
            changes.addChanges(set);
            sourceMask |= 1 << sourceIndex;
        }
    }

    public boolean hasSource(int sourceIndex) {
        return (sourceMask & (1 << sourceIndex)) != 0;
    }

    public ChangeSet build() {
        // an item shared with me holds its sender: the participant whose shared entities name the item
        Map<String, List<MediaItem>> itemsById = new HashMap<String, List<MediaItem>>();
        for (MediaItem item : changes.items) {
            itemsById.computeIfAbsent(item.getPersistentId(), id -> new ArrayList<MediaItem>()).add(item);
        }
        for (ShareParticipant participant : changes.ownedParticipants) {
            for (MediaEntity entity : participant.getSharedEntities()) {
                for (MediaItem item : itemsById.getOrDefault(entity.getPersistentId(), Collections.<MediaItem>emptyList())) {
                    if (!item.getShareParticipants().contains(participant)) {
                        item.getShareParticipants().add(participant);
                    }
                }
            }
        }
        return changes;
    }
}
