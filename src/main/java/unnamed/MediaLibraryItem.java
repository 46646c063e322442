/*
 * Adds the common media item fields to PropertyBag as static PropertyKey constants with distinct
 * bits, with typed setters and getters over them. The date setters refuse to move a stored date
 * backwards, and setting a title also stores a copy without diacritics. Comparison through diffMap
 * ignores the two dates and the normalized title. Device lookups go through DeviceManager using
 * the stored device id.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.IMP.medialibrary.PropertyKey;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

public abstract class MediaLibraryItem extends PropertyBag
{

    public static final PropertyKey description = new PropertyKey("DESCRIPTION", 256L);
    public static final PropertyKey deviceId = new PropertyKey("DEVICEID", 32L);
    public static final PropertyKey globalPersistentId = new PropertyKey("GLOBALPERSISTENTID", 4L);
    public static final PropertyKey lastModificationDate = new PropertyKey("LASTMODIFICATIONDATE", 64L);
    public static final PropertyKey libraryInsertionDate = new PropertyKey("LIBRARYINSERTIONDATE", 128L);
    public static final PropertyKey normalizedTitle = new PropertyKey("TITLE_NORMALIZED", 1L);
    public static final PropertyKey persistentId = new PropertyKey("PERSISTENTID", 8L);
    public static final PropertyKey title = new PropertyKey("TITLE", 16L);
    /**
     * This is an alias of title, not a separate key.
     */
    public static final PropertyKey titleKey = title;

    public MediaLibraryItem()
    {
        this(null, true);
    }

    public MediaLibraryItem(Map<PropertyKey, Object> map)
    {
        this(map, true);
    }

    public MediaLibraryItem(Map<PropertyKey, Object> map, boolean flag)
    {
        super(map, flag);
    }

    /**
     * PropertyBag.diff and equals call this overload, so two items that differ only in these three
     * properties compare equal.
     */
    @Override
    protected long diffMap(Map<PropertyKey, Object> map, boolean flag)
    {
        HashSet<PropertyKey> hashset = new HashSet<>(3);
        hashset.add(lastModificationDate);
        hashset.add(libraryInsertionDate);
        hashset.add(normalizedTitle);
        return diffMap(map, hashset, flag);
    }

    public void setGlobalPersistentId(String s)
    {
        AppLog.verbose("RP-MediaLibrary", (new StringBuilder()).append("setGlobalPersistentID: ").append(s).toString());
        setProperty(globalPersistentId, s);
    }

    /**
     * A non-null date is stored only if it is not earlier than the stored one. For example, with
     * 1000 ms stored, 900 ms is dropped without marking a change, while 1000 ms is accepted. Null
     * clears the property and marks it changed.
     */
    public void setLastModificationDate(Date date)
    {
        if (date != null)
        {
            date = validateDate(date, lastModificationDate);
            if (date != null)
            {
                setProperty(lastModificationDate, date);
            }
            return;
        } else
        {
            setProperty(lastModificationDate, date);
            return;
        }
    }

    public void setPersistentId(String s)
    {
        setProperty(persistentId, s);
    }

    /**
     * Follows the same rule as setLastModificationDate: no earlier date replaces a stored one.
     */
    public void setLibraryInsertionDate(Date date)
    {
        if (date != null)
        {
            date = validateDate(date, libraryInsertionDate);
            if (date != null)
            {
                setProperty(libraryInsertionDate, date);
            }
            return;
        } else
        {
            setProperty(libraryInsertionDate, date);
            return;
        }
    }

    /**
     * Adds both title bits, 16 and 1, to the change mask, even when the value is unchanged.
     */
    public void setTitle(String s)
    {
        setProperty(title, s);
        setProperty(normalizedTitle, AppUtils.removeDiacritics(s));
    }

    public void setDeviceId(String s)
    {
        setProperty(deviceId, s);
    }

    public void setDescription(String s)
    {
        setProperty(description, s);
    }

    public String getGlobalPersistentId()
    {
        return getStringProperty(globalPersistentId);
    }

    public String getPersistentId()
    {
        return getStringProperty(persistentId);
    }

    public String getTitle()
    {
        return getStringProperty(title);
    }

    public String getDeviceId()
    {
        return getStringProperty(deviceId);
    }

    public Date getLastModificationDate()
    {
        return getDateProperty(lastModificationDate);
    }

    public Date getLibraryInsertionDate()
    {
        return getDateProperty(libraryInsertionDate);
    }

    public String getDescription()
    {
        return getStringProperty(description);
    }

    public MediaDevice getMediaDevice()
    {
        // Tries the file device lookup only when the first lookup finds nothing and the item has a
        // device id; otherwise it returns the first result, which may be null.
        MediaDevice device = DeviceManager.getInstance().getDeviceById(getDeviceId());
        // the newer scanner names a phone volume's items by the volume's fsId alone
        return (device != null || getDeviceId() == null) ? device : DeviceManager.getInstance().getFileDeviceById(getDeviceId());
    }

    /**
     * Returns 0 when no device is found.
     */
    public int getDeviceKind()
    {
        MediaDevice mediadevice = getMediaDevice();
        if (mediadevice != null)
        {
            return mediadevice.getType();
        } else
        {
            return 0;
        }
    }

    /**
     * These base defaults return false; subclasses may override them.
     */
    public boolean isEditable()
    {
        return false;
    }

    public boolean isExternal()
    {
        return false;
    }

    public boolean isShareable()
    {
        return false;
    }

    /** The item's row id in the library (its revision), 0 when not stored. */
    public long getNumericId() {
        return getRevision();
    }

    /** Forgets the item's unsaved changes before a new edit. */
    public void resetPendingState() {
        // Clears the whole change mask, not only particular bits.
        resetChangeFlags();
    }
}
