package com.altarel.IMP.eventtracker.realtimes;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.util.URL;

/**
 * Provides necessary methods to retrieve metadata from MediaEntities required for EventTracker
 *
 */
public class RTEventTrackerWrapper {

    /**
     * The entity whose id is parsed again on every getter call.
     */
    private MediaEntity mediaEntity;

    /**
     * Generation type enum
     */
    public enum GenerationType {
        ADHOC("adhc", "Ad_Hoc", "adhoc"),
        CURATED("bpht", "Curated_Best_Photo", "curated"),
        EVENT("evnt", "Event", "event"),
        ALBUM("albm", "Album", "album"),
        SAVED("save", "Saved", "saved"),
        FOLDER("fldr", "Folder", "folder"),
        TRIP("trip", "Trip", "trip"),
        OTHER("othr", "Other", "other"),
        LOOKBACK("lkbck", "Lookback", "lookback");

        private String mShortName;
        private String mFullName;
        private String mOriginalGroupTypeName;

        GenerationType(String shortName, String fullname, String originalGroupTypeName) {
            mShortName = shortName;
            mFullName = fullname;
            mOriginalGroupTypeName = originalGroupTypeName;
        }

        public String getFullName() {
            return mFullName;
        }

        public String getOriginalGroupTypeName() {
            return mOriginalGroupTypeName;
        }

        /** The code a story URL carries (the short name). */
        public String getCode() {
            return mShortName;
        }

        /** The group type name the type was made from. */
        public String getTypeName() {
            return mOriginalGroupTypeName;
        }

        /**
         * Returns the same value as getCode.
         */
        public String getShortName() {
            return mShortName;
        }

        /**
         * Each comparison calls equals on the constant's code, so a null or unknown input falls
         * through to OTHER. For example "trip" gives TRIP, "xyz" gives OTHER, and "othr" also
         * reaches OTHER through the fallback.
         */
        public static GenerationType fromShortName(String shortName) {
            if (ADHOC.getShortName().equals(shortName)) return ADHOC;
            if (CURATED.getShortName().equals(shortName)) return CURATED;
            if (EVENT.getShortName().equals(shortName)) return EVENT;
            if (ALBUM.getShortName().equals(shortName)) return ALBUM;
            if (SAVED.getShortName().equals(shortName)) return SAVED;
            if (TRIP.getShortName().equals(shortName)) return TRIP;
            if (FOLDER.getShortName().equals(shortName)) return FOLDER;
            if (LOOKBACK.getShortName().equals(shortName)) return LOOKBACK;
            return OTHER;
        }

        /**
         * Matching is exact and case-sensitive. For example "album" gives ALBUM, while "Album" or
         * null gives OTHER.
         */
        public static GenerationType fromGroupTypeName(String groupTypeName) {
            if (ADHOC.getOriginalGroupTypeName().equals(groupTypeName)) return ADHOC;
            if (CURATED.getOriginalGroupTypeName().equals(groupTypeName)) return CURATED;
            if (EVENT.getOriginalGroupTypeName().equals(groupTypeName)) return EVENT;
            if (ALBUM.getOriginalGroupTypeName().equals(groupTypeName)) return ALBUM;
            if (SAVED.getOriginalGroupTypeName().equals(groupTypeName)) return SAVED;
            if (TRIP.getOriginalGroupTypeName().equals(groupTypeName)) return TRIP;
            if (FOLDER.getOriginalGroupTypeName().equals(groupTypeName)) return FOLDER;
            if (LOOKBACK.getOriginalGroupTypeName().equals(groupTypeName)) return LOOKBACK;
            return OTHER;
        }
    }

    /**
     * Selection type enum
     */
    public enum SelectionType {
        AUTO("a", "Auto"),
        USER("u", "User");

        private String mShortName;
        private String mFullName;

        SelectionType(String shortName, String fullname) {
            mShortName = shortName;
            mFullName = fullname;
        }

        public String getFullName() {
            return mFullName;
        }

        public String getShortName() {
            return mShortName;
        }

        /** The code a story URL carries (the short name). */
        public String getCode() {
            return mShortName;
        }

        /**
         * Unlike GenerationType, this has no fallback: any value other than "a" or "u", including
         * null, throws IllegalArgumentException.
         */
        public static SelectionType fromShortName(String shortName) {
            if (AUTO.getShortName().equals(shortName)) return AUTO;
            if (USER.getShortName().equals(shortName)) return USER;
            throw new IllegalArgumentException("Invalid value for short name!");
        }
    }

    public RTEventTrackerWrapper(MediaEntity mediaEntity) {
        this.mediaEntity = mediaEntity;
    }

    /**
     * A new URL is built on every call, and nothing is cached between getters.
     */
    private com.altarel.util.URL createUrl() {
        com.altarel.util.URL url;

        try {
            url = new com.altarel.util.URL(mediaEntity.getGlobalPersistentId());
        } catch (IllegalArgumentException e) {
            // Fall back to a dummy scheme when the id is not a valid URL.
            url = new com.altarel.util.URL("dummy://" + mediaEntity.getGlobalPersistentId());
        }

        return url;
    }

    /**
     * A present bt code is mapped to its full name. For example bt=evnt gives "Event" and an
     * unknown code gives "Other". A null parameter returns null instead.
     */
    public String getBucketType() {
        String bucketTypeShortName = createUrl().getQueryParameter("bt");
        if (bucketTypeShortName != null) {
            GenerationType generationType = GenerationType.fromShortName(bucketTypeShortName);
            return generationType.getFullName();
        }
        return null;
    }

    /**
     * There is no null check here: a null gt value goes through fromShortName and yields "Other".
     */
    public String getGroupType() {
        return getGenerationType("gt").getFullName();
    }

    /**
     * For example st=u gives "User". Any other st value makes SelectionType.fromShortName throw,
     * and the exception reaches the caller.
     */
    public String getSelectionType() {
        com.altarel.util.URL url = createUrl();
        return SelectionType.fromShortName(url.getQueryParameter("st")).getFullName();
    }

    /**
     * Returns the raw id, without the dummy prefix createUrl may add.
     */
    public String getMediaUrl() {
        return  mediaEntity.getGlobalPersistentId();
    }

    private GenerationType getGenerationType(String key) {
        return GenerationType.fromShortName(createUrl().getQueryParameter(key));
    }
}
