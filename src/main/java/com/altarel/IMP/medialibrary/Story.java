package com.altarel.IMP.medialibrary;

import java.util.List;
import java.util.Map;

/**
 * Group flagged as a story; its scene count and open/closed state come from its properties and
 * status.
 */
public class Story extends MediaItemGroup
{
	public static final PropertyKey sceneCountKey = new PropertyKey("SCENECOUNT", 1L);
    public static final PropertyKey significantDateKey = new PropertyKey("SIGNIFICANTDATE", 1L);

	//--------------------------------------------------------------------------------------------
	public Story(List<MediaItem> items, Map<PropertyKey, Object> properties, boolean unused)
	{
		super(items != null ? new java.util.ArrayList<MediaItem>(items) : null, properties, unused);
	}

	//--------------------------------------------------------------------------------------------
	public String getSubtitleText()
	{
		// Subtitle text is the detail text, while getSubtitle always returns "".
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
        // Tests only bit 4 (value 16) of the status.
        return (getStatus() & (1 << 4)) != 0;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public boolean isOpen()
    {
        // Open unless the status is exactly 64. A status with bit 6 plus any other bit counts as
        // open and not closed.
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
        // Falls back to the item count when no scene count is stored. A stored value that is not
        // an Integer throws ClassCastException.
        Integer sceneCount = (Integer) getValue(sceneCountKey);

        return (sceneCount == null) ? getItemCount() : sceneCount;
    }

    //--------------------------------------------------------------------------------------------
    public final void setSceneCount(int sceneCount)
    {
        setIntValue(sceneCountKey, sceneCount);
    }
}
