/*
 * A media group marked as dynamic, whose URLs, title, URI and device name are computed from its
 * current items and subgroups rather than from stored values. URLs come from the first items, the
 * title falls back to subgroup titles, and the URI encodes a date string and the summed item
 * sizes.
 */
package com.altarel.IMP.medialibrary;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DynamicGroup extends MediaItemGroup
{
    //--------------------------------------------------------------------------------------------
    @Override
    public boolean isDynamic()
    {
        return true;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    protected List<URL> collectUrls(int count)
    {
        // The limit counts items visited, not URLs found, so with count 3 and a middle item
        // without a URL, two URLs come back. A count of 0 never matches after the pre-increment,
        // so every item is scanned. A negative count makes the ArrayList constructor throw
        // IllegalArgumentException.
        List<MediaItem> mediaItems = getItems();
        ArrayList<URL> urls = new ArrayList<URL>(count);
        int limit = 0;

        for (MediaItem mediaItem : mediaItems)
        {
            URL url = mediaItem.getUrl();

            if (url != null)
                urls.add(url);

            if (++limit == count)
                break;
        }

        return urls;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public String getTitle()
    {
        String title = super.getTitle();

        // if group has no name, use first non-empty subgroup name
        if (title == null || title.length() == 0)
        {
            List<MediaItemGroup> subGroups = getSubGroups();

            if (subGroups != null)
            {
                Iterator<MediaItemGroup> iterator = subGroups.iterator();

                while (iterator.hasNext())
                {
                    // If no subgroup has a non-empty title, title ends as the last subgroup's
                    // value, and the return turns a null into ""; titles [null, "", "Trip"] give
                    // "Trip".
                    title = iterator.next().getTitle();

                    if (title != null && title.length() > 0)
                        break;
                }
            }
        }

        return (title != null) ? title : "";
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public String getUri(Object... nParameter)
    {
        List<MediaItem> items = getItems();
        long size = 0;

        for (MediaItem item : items)
        {
            long s = item.getSize();

            if (s != 0)
                size += s;
        }

        // Item sizes 100, 0 and 250 give size=350.
        return "dyngrp://real/?date=" + getDateString(this) + "&size=" + size;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public String getDeviceName()
    {
        DeviceManager dm = DeviceManager.getInstance();

        // The name comes from device 1 alone; the group's items are not consulted.
        return dm.getDevice(1).getName();
    }
}
