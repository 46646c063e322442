/*
 * Supplies a filter menu of share participants. Picking people toggles their shared ids in one
 * list-valued predicate on sharedFromIdsKey, using comparison 4. When that list becomes empty, or
 * no predicate remains, the criteria fall back to the getMeContacts set. The special rows are
 * recognised by comparing the current predicate with the share-mode properties built from 4 and 2.
 */
package unnamed;

import com.altarel.util.URL;

import android.graphics.Bitmap;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaShareParticipant;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class ParticipantShareList
extends FilterMenuPresenter {
    /**
     * Returns false when there is no predicate. Otherwise it casts the predicate's value to a
     * List, so callers must only pass list-valued predicates; bindItem clears non-list ones before
     * calling.
     */
    private boolean containsSharedId(String sharedId, PropertyPredicate mediaFilter) {
        boolean contains;
        if (mediaFilter != null) {
            List list = (List)mediaFilter.getValue();
            contains = list.contains(sharedId);
        } else {
            contains = false;
        }
        return contains;
    }

    @Override
    protected String getItemTitle(Object object) {
        MediaShareParticipant mediaShareParticipant = (MediaShareParticipant)object;
        return mediaShareParticipant.getDisplayName();
    }

    @Override
    protected List getItems() {
        // All participants are queried, sorted on their email property.
        LibraryQuery libraryQuery = LibraryQuery.forParticipantAll(new MediaSort(MediaShareParticipant.email, true));
        MediaLibrary mediaLibrary = MediaLibrary.getInstance();
        List list = mediaLibrary.queryEntities(libraryQuery);
        ListIterator iterator = list.listIterator();
        // Keep only participants that share at least one item
        while (iterator.hasNext()) {
            List<MediaItem> sharedItems = ((MediaShareParticipant)iterator.next()).getMediaItems();
            // A null media list is treated the same as an empty one, and the participant is
            // removed.
            if (sharedItems != null && sharedItems.size() != 0) continue;
            iterator.remove();
        }
        return list;
    }

    @Override
    protected boolean isMeItem(FilterCriteria mediaListContext) {
        PropertyPredicate mediaFilter = ParticipantUtils.makeShareModeProperty(4);
        PropertyPredicate mediaFilter2 = mediaListContext.getPredicate();
        return mediaFilter.getComparison() == mediaFilter2.getComparison() && mediaFilter.getValue().equals(mediaFilter2.getValue());
    }

    @Override
    protected boolean isItemSelected(Object object, FilterCriteria mediaListContext) {
        MediaShareParticipant mediaShareParticipant = (MediaShareParticipant)object;
        PropertyPredicate mediaFilter = mediaListContext.getPredicate();
        // With no predicate, only a participant without a shared id counts as selected; a
        // participant with an id is then unselected because containsSharedId returns false.
        return mediaShareParticipant.getSharedId() == null && mediaFilter == null || this.containsSharedId(mediaShareParticipant.getSharedId(), mediaFilter);
    }

    @Override
    protected URL getItemIcon(Object object) {
        MediaShareParticipant mediaShareParticipant = (MediaShareParticipant)object;
        return mediaShareParticipant.getImageUrl();
    }

    @Override
    protected void bindItem(Object object, FilterCriteria mediaListContext) {
        PropertyPredicate mediaFilter = mediaListContext.getPredicate();
        if (mediaFilter != null && !(mediaFilter.getValue() instanceof List)) {
            mediaFilter = null; // a share state (by me, with me) holds no ids: the person's list starts anew
        }
        MediaShareParticipant mediaShareParticipant = (MediaShareParticipant)object;
        if (!this.containsSharedId(mediaShareParticipant.getSharedId(), mediaFilter)) {
            ArrayList arrayList = new ArrayList();
            List sharedIds = null;
            if (mediaFilter != null) {
                sharedIds = (List)mediaFilter.getValue();
            }
            if (sharedIds != null) {
                arrayList.addAll(sharedIds);
            }
            arrayList.add(mediaShareParticipant.getSharedId());
            mediaFilter = new PropertyPredicate(arrayList, MediaItem.sharedFromIdsKey, 4);
        }
        if (mediaFilter != null) {
            mediaListContext.setPredicate(mediaFilter);
        } else {
            // The value is null only when the predicate was null or non-list, so the criteria fall
            // back to the getMeContacts set.
            mediaListContext.setPredicates(this.getMeContacts());
        }
    }

    @Override
    protected boolean isEveryoneItem(FilterCriteria mediaListContext) {
        PropertyPredicate mediaFilter = ParticipantUtils.makeShareModeProperty(2);
        PropertyPredicate mediaFilter2 = mediaListContext.getPredicate();
        return mediaFilter.getComparison() == mediaFilter2.getComparison() && mediaFilter.getValue().equals(mediaFilter2.getValue());
    }

    @Override
    protected Bitmap getItemBitmap(Object object) {
        MediaShareParticipant mediaShareParticipant = (MediaShareParticipant)object;
        return ParticipantUtils.getAvatarForParticipant(mediaShareParticipant);
    }

    @Override
    protected void onItemBound(Object object, FilterCriteria mediaListContext) {
        PropertyPredicate mediaFilter = mediaListContext.getPredicate();
        MediaShareParticipant mediaShareParticipant = (MediaShareParticipant)object;
        if (this.containsSharedId(mediaShareParticipant.getSharedId(), mediaFilter)) {
            // A copy is edited and wrapped in a new predicate, so the list inside the old
            // predicate is never modified.
            ArrayList arrayList = new ArrayList((List)mediaFilter.getValue());
            arrayList.remove(mediaShareParticipant.getSharedId());
            if (arrayList.size() > 0) {
                mediaFilter = new PropertyPredicate(arrayList, MediaItem.sharedFromIdsKey, 4);
            } else {
                mediaFilter = null;
            }
        }
        if (mediaFilter != null) {
            mediaListContext.setPredicate(mediaFilter);
        } else {
            mediaListContext.setPredicates(this.getMeContacts());
        }
    }

    @Override
    protected Set<PropertyPredicate> getMeContacts() {
        return ParticipantUtils.getCloudShareSet();
    }

    @Override
    protected URL getDefaultIcon() {
        // Falls back to the second locator when there is no current-user locator, and returns null
        // if both are missing.
        URL serverUrl = LibraryUtils.getCurrentUserLocator();
        if (serverUrl == null) {
            serverUrl = LibraryUtils.getFacebookLocator();
        }
        return serverUrl;
    }

    @Override
    protected Set<PropertyPredicate> getEveryoneContacts() {
        return ParticipantUtils.getPersonalShareSet();
    }
}
