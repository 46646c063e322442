package com.altarel.IMP.medialibrary;

import android.database.Cursor;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.sql.SqlFieldMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Items of a device-dependent query, grouped by device in the order of the active devices (items
 * of devices that are not active go last); within a device the query's order is kept.
 */
public class DeviceSortedQueryResult<T extends MediaRecord> extends CursorQueryResult<T>
{
    public DeviceSortedQueryResult(Cursor cursor, MediaQuery query, List<?> activeDevices, MediaQueryOptions columns,
            MediaLibrary library)
    {
        super(cursor, query, activeDevices, columns, library);
        final List<String> order = new ArrayList<String>();
        if (activeDevices != null)
        {
            for (Object device : activeDevices)
            {
                if (device instanceof Device)
                {
                    order.add(((Device) device).getId());
                }
            }
        }
        Collections.sort(items, new Comparator<T>() {
            @Override
            public int compare(T lhs, T rhs)
            {
                return rank(lhs) - rank(rhs);
            }

            private int rank(T record)
            {
                int index = record instanceof MediaEntity ? order.indexOf(((MediaEntity) record).getDeviceId()) : -1;
                return index >= 0 ? index : order.size();
            }
        });
    }

    /**
     * The columns a device-sorted query reads: the query's own options that the type's table
     * holds, plus the device id the grouping needs.
     */
    public static MediaQueryOptions buildOptions(MediaQuery query, SqlFieldMap fieldMap)
    {
        MediaQueryOptions options = new MediaQueryOptions();
        for (PropertyKey key : query.getOptions())
        {
            if (fieldMap == null || fieldMap.getField(key) != null)
            {
                options.add(key);
            }
        }
        options.add(MediaEntity.DEVICE_ID);
        return options;
    }

    /**
     * The query run for a device-sorted result: the query itself, in its own order.
     */
    public static MediaQuery buildQuery(MediaQuery query)
    {
        return new MediaQuery(query);
    }
}
