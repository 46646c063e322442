package com.altarel.IMP.eventtracker.realtimes;

/**
 * Fills a story creator event (RealTimesCreatorInfo) from the creator's counters, one setter per
 * value; EventTracker.trackRealTimeCreator sends it.
 */
public class RealTimesEventBuilder extends RealTimesCreatorInfo {

    private int remixCount;
    private boolean titleEdited;

    public void setGenerationType(RTEventTrackerWrapper.GenerationType type) {
        generationTypeInfo = new TypeInfo(type != null ? type.getFullName() : "None");
    }

    public void setSelectionType(RTEventTrackerWrapper.SelectionType type) {
        selectionTypeInfo = new TypeInfo(type != null ? type.getFullName() : "None");
    }

    /** The type the story's name gives it: its base type. */
    public void setGenerationTypeByName(RTEventTrackerWrapper.GenerationType type) {
        baseTypeInfo = type != null ? new TypeInfo(type.getFullName()) : null;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public void setSavedAs(boolean savedAs) {
        this.savedAs = String.valueOf(savedAs);
    }

    public void setStoryId(String storyId) {
        sourceId = storyId;
    }

    /** The story's length in seconds. */
    public void setDuration(long seconds) {
        contentLength = seconds;
    }

    /** Remixes and a title edit both count as edits. */
    public void setRemixCount(int count) {
        remixCount = count;
        edit = remixCount + (titleEdited ? 1 : 0);
    }

    public void setTitleEdited(boolean edited) {
        titleEdited = edited;
        edit = remixCount + (titleEdited ? 1 : 0);
    }

    public void setSelectContentCount(int count) {
        selectContent = count;
    }

    public void setSelectFilterCount(int count) {
        selectFilter = count;
    }

    public void setSelectMusicCount(int count) {
        selectMusic = count;
    }

    public void setSelectTransitionCount(int count) {
        selectTransition = count;
    }

    public void setVideoPlayCount(int count) {
        videoPlayCount = count;
    }

    public void setPhotoCount(int count) {
        photoCount = count;
    }

    public void setVideoCount(int count) {
        videoCount = count;
    }

    public void setSceneCount(int count) {
        itemCount = count;
    }

    /** Personal, free or premium track. */
    public void setMusicType(String type) {
        musicType = type;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setTrimCount(int count) {
        trimCount = count;
    }

    public void setDuplicateSceneCount(int count) {
        copySceneCount = count;
    }

    public void setAddPhotoCount(int count) {
        addPhotoCount = count;
    }

    public void setAddVideoCount(int count) {
        addVideoCount = count;
    }

    public void setRemovePhotoCount(int count) {
        removePhotoCount = count;
    }

    public void setRemoveVideoCount(int count) {
        removeVideoCount = count;
    }

    public void setReordered(boolean reordered) {
        reorder = reordered ? 1 : 0;
    }

    /** The page the creator was opened from (origination 23 is kept as the event's origination). */
    public void setOriginPage(int originPage) {
        originationId = originPage;
    }
}
