package com.altarel.IMP.suggestedstories;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.realtimes.Theme;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Items that could make a suggested story: the selected items (with their ids), the time span
 * and places they cover, tags, and the theme to present them with.
 */
public class StoryCandidate
{
    /**
     * How many of the items have a place.
     */
    public static final class LocationInfo
    {
        private final int count;

        LocationInfo(int count)
        {
            this.count = count;
        }

        public int getCount()
        {
            return count;
        }
    }

    private final List<MediaItem> selectedItems;
    private final List<String> selectedUuids;
    private final List<String> tags;
    private Theme theme;

    public StoryCandidate(List<MediaItem> items, List<String> tags, Theme theme)
    {
        this.selectedItems = new ArrayList<MediaItem>(items);
        this.selectedUuids = new ArrayList<String>(items.size());
        for (MediaItem item : items)
        {
            selectedUuids.add(item.getPlaybackId());
        }
        this.tags = tags != null ? new ArrayList<String>(tags) : new ArrayList<String>();
        this.theme = theme;
    }

    public List<MediaItem> getSelectedItems()
    {
        return selectedItems;
    }

    public List<String> getSelectedUuids()
    {
        return selectedUuids;
    }

    public List<String> getTags()
    {
        return tags;
    }

    public Theme getTheme()
    {
        return theme;
    }

    public void setTheme(Theme theme)
    {
        this.theme = theme;
    }

    /** The earliest date of the items, or null. */
    public Date getStartDate()
    {
        Date start = null;
        for (MediaItem item : selectedItems)
        {
            Date date = item.getReleaseDate();
            if (date != null && (start == null || date.before(start)))
            {
                start = date;
            }
        }
        return start;
    }

    /** The latest date of the items, or null. */
    public Date getEndDate()
    {
        Date end = null;
        for (MediaItem item : selectedItems)
        {
            Date date = item.getReleaseDate();
            if (date != null && (end == null || date.after(end)))
            {
                end = date;
            }
        }
        return end;
    }

    public LocationInfo getLocationInfo()
    {
        int count = 0;
        for (MediaItem item : selectedItems)
        {
            if (item.hasGeoLocation())
            {
                count++;
            }
        }
        return new LocationInfo(count);
    }

    /**
     * The area the items' places span, in square degrees (0 with fewer than two places).
     */
    public double getBoxVolume()
    {
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        int count = 0;
        for (MediaItem item : selectedItems)
        {
            if (item.hasGeoLocation())
            {
                minLat = Math.min(minLat, item.getLatitude());
                maxLat = Math.max(maxLat, item.getLatitude());
                minLon = Math.min(minLon, item.getLongitude());
                maxLon = Math.max(maxLon, item.getLongitude());
                count++;
            }
        }
        return count < 2 ? 0.0 : (maxLat - minLat) * (maxLon - minLon);
    }
}
