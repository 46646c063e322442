/*
 * Holds the result of parsing one listing: active and deleted media items, active and deleted
 * groups, and share participants; the constructor creates every list empty so callers can add
 * without null checks.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaShareParticipant;

import java.util.ArrayList;
import java.util.List;

public class MediaListing
{
    public List<MediaItem> deletedItems;
    public List<MediaItem> items;
    public List<MediaItemGroup> deletedGroups;
    public List<MediaItemGroup> groups;
    /**
     * The parser appends a new participant for each share entry, so the same person can appear
     * several times.
     */
    public List<MediaShareParticipant> participants;
    public List<MediaShareParticipant> otherParticipants;


    public MediaListing ()
    {
        this.deletedItems = new ArrayList<MediaItem>();
        this.items = new ArrayList<MediaItem>();

        this.deletedGroups = new ArrayList<MediaItemGroup>();
        this.groups = new ArrayList<MediaItemGroup>();

        this.participants = new ArrayList<MediaShareParticipant>();
        this.otherParticipants = new ArrayList<MediaShareParticipant>();
    }
}
