/*
 * Holds the counters of one story creator session as public fields, set directly or through the
 * setters of RealTimesEventBuilder and read back through the getters. The generation and selection
 * types start as "None". The base type stays null until one is set; getBaseTypeInfo hides that
 * null behind a fresh "None", and hasBaseType tells the two apart.
 */
package com.altarel.IMP.eventtracker.realtimes;

/**
 * What the user did while making one story in the creator: its generation, selection and base
 * types, the edits made and the content it ended with. The creator fills the public fields.
 */
public class RealTimesCreatorInfo {

    /** A named story type (generation, selection or base). */
    public static class TypeInfo {
        /**
         * Immutable; the builder makes a new TypeInfo whenever a type changes rather than altering
         * the old one.
         */
        private final String name;

        public TypeInfo(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public TypeInfo generationTypeInfo = new TypeInfo("None");
    public TypeInfo selectionTypeInfo = new TypeInfo("None");
    /**
     * Null means no base type was set; read it through getBaseTypeInfo so callers never get null.
     */
    public TypeInfo baseTypeInfo;

    public String sourceId;
    public boolean saved;
    /**
     * A string; RealTimesEventBuilder stores "true" or "false" in it.
     */
    public String savedAs;
    public int selectContent;
    public int changeDuration;
    public int selectFilter;
    public int selectMusic;
    public int selectTransition;
    public int videoPlayCount;
    public String musicType;
    public int videoCount;
    public int photoCount;
    /**
     * The builder fills this from the scene count.
     */
    public int itemCount;
    public String filter;
    /**
     * The builder keeps this as remixes plus one for an edited title; for example, 2 remixes and a
     * new title give 3.
     */
    public int edit;
    /**
     * In seconds, as set by RealTimesEventBuilder.setDuration.
     */
    public long contentLength;
    public int originationId;
    public int trimCount;
    public int copySceneCount;
    public int addPhotoCount;
    public int addVideoCount;
    public int removePhotoCount;
    public int removeVideoCount;
    /**
     * 0 or 1 when set by the builder: it records whether the scenes were reordered, not how often.
     */
    public int reorder;

    public TypeInfo getGenerationTypeInfo() {
        return generationTypeInfo;
    }

    public TypeInfo getSelectionTypeInfo() {
        return selectionTypeInfo;
    }

    public TypeInfo getBaseTypeInfo() {
        // Returns a new TypeInfo on each call while unset, so compare names, not instances.
        return baseTypeInfo != null ? baseTypeInfo : new TypeInfo("None");
    }

    public boolean hasBaseType() {
        return baseTypeInfo != null;
    }

    public String getSourceId() {
        return sourceId;
    }

    public boolean isSaved() {
        return saved;
    }

    public String getSavedAs() {
        return savedAs;
    }

    public int getSelectContent() {
        return selectContent;
    }

    public int getChangeDuration() {
        return changeDuration;
    }

    public int getSelectFilter() {
        return selectFilter;
    }

    public int getSelectMusic() {
        return selectMusic;
    }

    public int getSelectTransition() {
        return selectTransition;
    }

    public int getVideoPlayCount() {
        return videoPlayCount;
    }

    /** The story's music type, sent as the event's Music. */
    public String getMusicCount() {
        return musicType;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public int getItemCount() {
        return itemCount;
    }

    public String getFilter() {
        return filter;
    }

    public int getEdit() {
        return edit;
    }

    public long getContentLength() {
        return contentLength;
    }

    public int getOriginationId() {
        return originationId;
    }

    public int getTrimCount() {
        return trimCount;
    }

    public int getCopySceneCount() {
        return copySceneCount;
    }

    public int getAddPhotoCount() {
        return addPhotoCount;
    }

    public int getAddVideoCount() {
        return addVideoCount;
    }

    public int getRemovePhotoCount() {
        return removePhotoCount;
    }

    public int getRemoveVideoCount() {
        return removeVideoCount;
    }

    public int getReorder() {
        return reorder;
    }
}
