/*
 * A media group that is a story. Besides the inherited items and properties, it keeps a scene
 * count, a subtype and byte-array data under property keys. It derives open or closed from its
 * status and takes its artwork from its own property, or else from its first item. prepareForSave
 * runs the base preparation and then a layout hook that subclasses can fill. computeStoryId gives
 * an order-independent id from the items' persistent ids, and setSelectedUuids stores item ids
 * under RealTimesGroup's key.
 */
package com.altarel.IMP.medialibrary;

import com.altarel.util.URL;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class Story extends MediaItemGroup
{
	public static final PropertyKey sceneCountKey = new PropertyKey("SCENECOUNT", 1L);
    public static final PropertyKey significantDateKey = new PropertyKey("SIGNIFICANTDATE", 1L);
    public static final PropertyKey storySubtypeKey = new PropertyKey("STORYSUBTYPE", 1L);

	//--------------------------------------------------------------------------------------------
	public Story(List<MediaItem> items, Map<PropertyKey, Object> properties, boolean unused)
	{
		// A given list is copied into a new ArrayList, so later changes to the caller's list do
		// not reach the story; null stays null.
		super(items != null ? new java.util.ArrayList<MediaItem>(items) : null, properties, unused);
	}

	//--------------------------------------------------------------------------------------------
	public Story(long id, boolean isTransient)
	{
		// Delegates with no items, no properties and false before setting the id, so the id is the
		// only state this form adds.
		this(null, null, false);
		setId(id);
	}

	//--------------------------------------------------------------------------------------------
	public String getSubtitleText()
	{
		// The subtitle text is the detail text, while getSubtitle itself is always empty.
		return getDetailText();
	}

	//--------------------------------------------------------------------------------------------
	public String getSubtitle()
	{
		return "";
	}

	//--------------------------------------------------------------------------------------------
	@Override
	public boolean isStory()
	{
		return true;
	}

    //--------------------------------------------------------------------------------------------
    public boolean hasFlagBit()
    {
        // Tests bit 4 (value 16) of the status: a status of 80 has it, 64 does not.
        return (getStatus() & (1 << 4)) != 0;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public boolean isOpen()
    {
        // Only a status of exactly 64 counts as closed, so 80 (64 plus bit 4) is open; isOpen is
        // always the negation of isClosed.
        return getStatus() != (1 << 6);
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public boolean isClosed()
    {
        return getStatus() == (1 << 6);
    }

    //--------------------------------------------------------------------------------------------
    public final int getSceneCount()
    {
        Integer sceneCount = (Integer) getValue(sceneCountKey);

        // An unset scene count falls back to the current item count, so a story of 5 items with no
        // stored count reports 5.
        return (sceneCount == null) ? getItemCount() : sceneCount;
    }

    //--------------------------------------------------------------------------------------------
    public final void setSceneCount(int sceneCount)
    {
        setIntValue(sceneCountKey, sceneCount);
    }

    //--------------------------------------------------------------------------------------------
    public void setMediaType(int mediaType)
    {
        setIntValue(MEDIA_TYPE, mediaType);
    }

    //--------------------------------------------------------------------------------------------
    /** The story's key (a coll://, stkr:// or emoj:// URL) is its identifier. */
    public void setUrl(String url)
    {
        setIdentifier(url);
    }

    //--------------------------------------------------------------------------------------------
    public void setModificationDate(Date date)
    {
        setLastModificationDate(date);
    }

    //--------------------------------------------------------------------------------------------
    public int getStorySubtype()
    {
        return getIntValue(storySubtypeKey);
    }

    //--------------------------------------------------------------------------------------------
    public void setStorySubtype(int subtype)
    {
        setIntValue(storySubtypeKey, subtype);
    }

    //--------------------------------------------------------------------------------------------
    public byte[] getData(PropertyKey key)
    {
        return getDataProperty(key);
    }

    //--------------------------------------------------------------------------------------------
    public void setData(PropertyKey key, byte[] data)
    {
        setDataProperty(key, data);
    }

    //--------------------------------------------------------------------------------------------
    /** The artwork set on the story, else that of its first item. */
    public URL getArtworkURL()
    {
        // Only a URL value counts. Anything else stored under the key, or nothing at all, falls
        // back to the first item's artwork, and an empty or null item list gives null.
        Object artwork = getValue(MediaItem.artworkUrlKey);
        if (artwork instanceof URL)
            return (URL) artwork;
        List<MediaItem> items = getItems();
        return (items == null || items.isEmpty()) ? null : items.get(0).getArtworkURL();
    }

    //--------------------------------------------------------------------------------------------
    public URL getThumbnailURL()
    {
        return getArtworkURL();
    }

    //--------------------------------------------------------------------------------------------
    public void setArtwork(URL artwork)
    {
        setPropertyValue(MediaItem.artworkUrlKey, artwork);
    }

    //--------------------------------------------------------------------------------------------
    /** Kinds that keep an edited layout (collages, stickered photos) write it here. */
    public void saveLayoutIfNeeded()
    {
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public void prepareForSave()
    {
        super.prepareForSave();
        // The layout hook runs after the base preparation, so an override sees the story as the
        // base step left it.
        saveLayoutIfNeeded();
    }

    //--------------------------------------------------------------------------------------------
    /** A stable id for the set of items of a story: the same items give the same id. */
    protected static long computeStoryId(MediaItemGroup story)
    {
        // A sorted set drops duplicate ids and removes item order, so [3, 12] and [12, 3] give the
        // same id. The strings sort as text, with "12" before "3".
        java.util.TreeSet<String> ids = new java.util.TreeSet<String>();
        for (MediaItem item : story.getItems())
            ids.add(String.valueOf(item.getPersistentId()));
        // Each character is folded in as hash = 31 * hash + char. One item with persistent id 7
        // (char 55) gives 31 * 1125899906842597 + 55 = 34902897112120562.
        long hash = 1125899906842597L;
        for (String id : ids)
            for (int i = 0; i < id.length(); i++)
                hash = 31 * hash + id.charAt(i);
        // Longer inputs overflow and wrap, and masking with Long.MAX_VALUE clears the sign bit so
        // the result is never negative.
        return hash & Long.MAX_VALUE;
    }

    /** Ids (gpids) of the items picked for the story, stored as RealTimesGroup stores them. */
    public void setSelectedUuids(java.util.List<String> uuids)
    {
        // setProperty takes the value before the key; a copy of the list is stored, or null when
        // none is given.
        setProperty(uuids != null ? new java.util.ArrayList<String>(uuids) : null, RealTimesGroup.SELECTED_UUIDS_KEY);
    }
}
