package com.altarel.IMP.medialibrary;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * Default titles of stories and groups: where they were taken (the most specific place name
 * known), else when (the day, or the span from the first to the last day).
 */
public final class ItemTitleFormatter
{
    private ItemTitleFormatter()
    {
    }

    /**
     * The default title: the location title when the container's items have one, else the date
     * title. With cloudNames set the container's own location label is preferred.
     */
    public static String format(MediaContainer container, boolean cloudNames, Context context)
    {
        String title = null;
        if (cloudNames)
        {
            String label = container.getLocationLabel();
            title = label != null && !label.isEmpty() ? label : null;
        }
        if (title == null)
        {
            title = formatLocationTitle(container, null, context);
        }
        return title != null ? title : formatDateTitle(container, false, context);
    }

    /**
     * The place name of the location (or of the container's first item with one): its name, else
     * its city, else its country; null when none is known.
     */
    public static String formatLocation(MediaContainer container, Location location, Context context)
    {
        Location place = location;
        if (place == null)
        {
            for (MediaItem item : container.getItems())
            {
                if (item.hasGeoLocation())
                {
                    place = new Location(item);
                    break;
                }
            }
        }
        if (place == null)
        {
            return null;
        }
        String[] names = { place.getLocationName(), place.getLocationCity(), place.getLocationCountry() };
        for (String name : names)
        {
            if (name != null && !name.trim().isEmpty())
            {
                return name.trim();
            }
        }
        return null;
    }

    public static String formatLocationTitle(MediaContainer container, Location location, Context context)
    {
        return formatLocation(container, location, context);
    }

    /**
     * The day the container covers, or its first to last day. Without a start date the release
     * (or creation) date is used. With sameIndex set the year is left out.
     */
    public static String formatDateTitle(MediaContainer container, boolean sameIndex, Context context)
    {
        Date start = container.getStartDate();
        Date end = container.getEndDate();
        if (start == null)
        {
            start = container.getReleaseDate() != null ? container.getReleaseDate() : container.getCreationDate();
        }
        if (start == null)
        {
            return "";
        }
        if (end == null || end.before(start))
        {
            end = start;
        }
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH
                | (sameIndex ? DateUtils.FORMAT_NO_YEAR : DateUtils.FORMAT_SHOW_YEAR);
        return DateUtils.formatDateRange(context, start.getTime(), end.getTime(), flags);
    }
}
