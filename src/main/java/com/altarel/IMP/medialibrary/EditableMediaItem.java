package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.List;

/**
 * A media item the user can edit, shown as one item over its copies (the source item and its
 * copies on other devices, such as the cloud). It is a VirtualMediaItem: the copies are its
 * children, and the primary one stands for the whole.
 */
public class EditableMediaItem extends VirtualMediaItem
{
    public EditableMediaItem(MediaItem item)
    {
        super(item);
    }

    public EditableMediaItem(List<MediaItem> items)
    {
        super(items);
    }

    /**
     * Adds the other copy; true when that changed this item.
     */
    public boolean merge(MediaItem item)
    {
        return insertItem(item, false);
    }

    public List<MediaItem> getItems()
    {
        return getContainedItems();
    }

    public List<MediaItem> getContainedItems()
    {
        return getNonVirtualItems();
    }

    public List<MediaItem> getSourceItems()
    {
        return getContainedItems();
    }

    public MediaItem getMediaItem()
    {
        return getPrimaryItem();
    }

    public MediaItem getSourceItem()
    {
        return getPrimaryItem();
    }

    public MediaItem getOriginal()
    {
        return getPrimaryItem();
    }

    public MediaEntity getSourceEntity()
    {
        return getPrimaryItem();
    }

    /**
     * The copies stored on the cloud (remote items).
     */
    public List<MediaItem> getCloudItems()
    {
        List<MediaItem> result = new ArrayList<MediaItem>();
        for (MediaItem item : getContainedItems())
        {
            if (item.isRemote())
            {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The first copy stored on the cloud, or null.
     */
    public MediaItem getRemoteItem()
    {
        List<MediaItem> remote = getCloudItems();
        return remote.isEmpty() ? null : remote.get(0);
    }

    /**
     * Adds the other copy; with replace set, a copy already held from the same device gives way
     * to it. True when that changed this item.
     */
    public boolean merge(MediaItem item, boolean replace)
    {
        if (replace)
        {
            MediaItem existing = getItemForDevice(item.getDeviceId());
            if (existing != null && existing != item)
            {
                removeItem(existing);
            }
        }
        return insertItem(item, false);
    }

    /**
     * Makes the edits of the copies their own stored values.
     */
    public void commitChanges()
    {
        for (MediaItem item : getContainedItems())
        {
            item.resetChangeFlags();
        }
        resetChangeFlags();
    }

    /** The copy of the item on the device with the given id, or null. */
    public MediaItem getDeviceResource(String deviceId)
    {
        for (MediaItem item : getMediaItems())
        {
            if (deviceId != null && deviceId.equals(item.getDeviceId()))
            {
                return item;
            }
        }
        return null;
    }
}
