/*
 * Fixes a sort field code, a direction and a null placement, and turns them into library SortOrder
 * objects. The code selects a primary and a secondary property key. For codes 5 and 7 these differ
 * (group title then track number, and title then episode number); for every other code both are
 * the same. Both sort orders use the same ascending and nullsLast values. A code outside 0 to 8 is
 * accepted at construction but throws AssertionError whenever a key is requested.
 */
package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.PropertyKey;
import com.altarel.IMP.medialibrary.SortOrder;

public final class MediaContentSortDescriptor {

    private final int sortField;

    private final boolean ascending;

    private final boolean nullsLast;

    public MediaContentSortDescriptor(int sortField, boolean ascending) {
        // The two-argument form always puts nulls last.
        this(sortField, ascending, true);

    }

    public MediaContentSortDescriptor(int sortField, boolean ascending, boolean nullsLast) {
        this.sortField = sortField;
        this.ascending = ascending;
        this.nullsLast = nullsLast;
    }

    /**
     * Builds the order from the primary key with this descriptor's direction and null placement.
     * An unknown sort field throws AssertionError from the key lookup rather than returning null.
     */
    public SortOrder createPrimarySortOrder() {

        PropertyKey primaryPropertyKey = getPrimaryPropertyKey();
        if (primaryPropertyKey != null) {
            return new SortOrder(primaryPropertyKey, this.ascending, this.nullsLast);
        }
        return null;
    }

    public PropertyKey getPrimaryPropertyKey() {
        PropertyKey primaryPropertyKey;

        switch (this.sortField) {
            case 0:
                primaryPropertyKey = MediaEntity.RELEASE_DATE;
                break;
            case 1:
                primaryPropertyKey = MediaEntity.TITLE;
                break;
            case 2:
                primaryPropertyKey = MediaEntity.ARTIST;
                break;
            case 3:
                primaryPropertyKey = MediaEntity.DURATION;
                break;
            case 4:
                primaryPropertyKey = MediaEntity.SIZE;
                break;
            case 5:
                primaryPropertyKey = MediaItemGroup.GROUP_TITLE;
                break;
            case 6:
                primaryPropertyKey = MediaEntity.LAST_PLAYED;
                break;
            case 7:
                primaryPropertyKey = MediaEntity.TITLE;
                break;
            case 8:
                primaryPropertyKey = MediaEntity.PLAY_COUNT;
                break;
            default:
                throw new AssertionError();
        }

        return primaryPropertyKey;
    }

    /**
     * Same as the primary order, but on the secondary key. For field 5, for example, this is the
     * track number, used after the group title.
     */
    public SortOrder createSecondarySortOrder() {

        PropertyKey secondaryPropertyKey = getSecondaryPropertyKey();
        if (secondaryPropertyKey != null) {
            return new SortOrder(secondaryPropertyKey, this.ascending, this.nullsLast);
        }
        return null;
    }

    public PropertyKey getSecondaryPropertyKey() {
        PropertyKey secondaryPropertyKey;

        switch (this.sortField) {
            case 0:
                secondaryPropertyKey = MediaEntity.RELEASE_DATE;
                break;
            case 1:
                secondaryPropertyKey = MediaEntity.TITLE;
                break;
            case 2:
                secondaryPropertyKey = MediaEntity.ARTIST;
                break;
            case 3:
                secondaryPropertyKey = MediaEntity.DURATION;
                break;
            case 4:
                secondaryPropertyKey = MediaEntity.SIZE;
                break;
            case 5:
                secondaryPropertyKey = MediaItem.TRACK_NUMBER;
                break;
            case 6:
                secondaryPropertyKey = MediaEntity.LAST_PLAYED;
                break;
            case 7:
                secondaryPropertyKey = MediaItem.EPISODE_NUMBER;
                break;
            case 8:
                secondaryPropertyKey = MediaEntity.PLAY_COUNT;
                break;
            default:
                throw new AssertionError();
        }

        return secondaryPropertyKey;
    }

    public int getSortField() {
        return this.sortField;
    }

    /**
     * Two descriptors are equal only when field, direction and null placement all match.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (o instanceof MediaContentSortDescriptor) {
            MediaContentSortDescriptor other = (MediaContentSortDescriptor) o;
            if (other.ascending == this.ascending
                    && other.nullsLast == this.nullsLast
                    && other.sortField == this.sortField
                    ) {
                return true;
            }
        }

        return false;
    }

    public boolean isAscending() {
        return this.ascending;
    }

    public boolean isNullsLast() {
        return this.nullsLast;
    }

    /**
     * Uses only ascending and sortField. Descriptors that differ only in nullsLast therefore hash
     * alike, while equals still tells them apart. Field 1 ascending gives ((1231+31)*31+1233)*31+1
     * = 1251006.
     */
    @Override
    public int hashCode() {
        return (((this.ascending ? 1231 : 1237) + 31) * 31 + (this.ascending ? 1233 : 1239)) * 31 + this.sortField;
    }
}
