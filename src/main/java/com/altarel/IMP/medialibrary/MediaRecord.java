package com.altarel.IMP.medialibrary;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import unnamed.MediaLibraryItem;

/**
 * Base of every record the newer library stores (entities, participants, share events,
 * notifications). It is also a MediaLibraryItem, so the older library code works on the same
 * objects: its property store is the PropertyBag map, and an ItemResult row read from the database
 * is the map it starts from.
 */
public abstract class MediaRecord extends MediaLibraryItem
{
    /*
     * Property keys shared by all records. Several callers name the same property differently;
     * those names are the same key object, since keys hash by their bit.
     */
    public static final PropertyKey displayTitle = new PropertyKey("DISPLAYTITLE", 1L);
    public static final PropertyKey NAME = new PropertyKey("TITLE", 1L << 4);
    public static final PropertyKey TITLE_KEY = NAME;
    public static final PropertyKey PROPERTY_TITLE = NAME;
    public static final PropertyKey PERSISTENT_ID_KEY = new PropertyKey("PERSISTENTID", 1L << 3);
    public static final PropertyKey IDENTIFIER = new PropertyKey("ID", 1L << 0);
    public static final PropertyKey ID_KEY = IDENTIFIER;
    public static final PropertyKey KEY = IDENTIFIER;
    public static final PropertyKey PRIMARY_KEY = IDENTIFIER;
    public static final PropertyKey ID = com.altarel.IMP.medialibrary.sql.MediaPropertyKeys.ID;
    public static final PropertyKey PROPERTY_ID = ID;
    public static final PropertyKey FLAGS_KEY = new PropertyKey("FLAGS", 1L << 10);
    public static final PropertyKey LAST_MODIFICATION_DATE_KEY = new PropertyKey("LASTMODIFICATIONDATE", 1L << 6);
    public static final PropertyKey PROPERTY_MODIFICATION_DATE = LAST_MODIFICATION_DATE_KEY;
    public static final PropertyKey ADDED_DATE = new PropertyKey("LIBRARYINSERTIONDATE", 1L << 7);
    public static final PropertyKey PROPERTY_ADDED_DATE = ADDED_DATE;
    public static final PropertyKey CREATION_DATE = new PropertyKey("CREATIONDATE", 1L << 47);
    public static final PropertyKey PROPERTY_CREATION_DATE = CREATION_DATE;
    public static final PropertyKey SORT_KEY = new PropertyKey("SORTKEY", 1L << 48);
    public static final PropertyKey sortKey = SORT_KEY;
    public static final PropertyKey SORT_PROPERTY = SORT_KEY;
    public static final PropertyKey sortProperty = SORT_KEY;
    public static final PropertyKey DEFAULT_SORT_KEY = SORT_KEY;
    public static final PropertyKey DEFAULT_SORT_PROPERTY = SORT_KEY;
    public static final PropertyKey SORT_DATE = new PropertyKey("SORTDATE", 1L);
    public static final PropertyKey PLAY_DATE = new PropertyKey("LASTPLAYEDDATE", 1L << 29);
    public static final PropertyKey LAST_PLAYED = PLAY_DATE;
    public static final PropertyKey PLAY_COUNT = new PropertyKey("PLAYCOUNT", 1L << 28);
    public static final PropertyKey MEDIA_TYPE = new PropertyKey("MEDIATYPE", 1L << 9);
    public static final PropertyKey DURATION = new PropertyKey("PLAYBACKDURATION", 1L << 10);
    public static final PropertyKey ARTIST = new PropertyKey("ARTIST", 1L << 12);
    /** The storage root (or other source) a record was found in. */
    public static final PropertyKey PATH = new PropertyKey("SOURCEPATH", 1L);
    public static final PropertyKey SIZE = new PropertyKey("FILESIZE", 1L << 19);
    public static final PropertyKey PROPERTY_LOCATION = new PropertyKey("LOCALFILELOCATION", 1L << 20);
    public static final PropertyKey STATE = new PropertyKey("SHARESTATE", 1L << 9);
    public static final PropertyKey SEARCH_TEXT = new PropertyKey("TITLE_NORMALIZED", 1L);
    public static final PropertyKey ACCOUNT_ID = new PropertyKey("OWNERID", 1L << 1);
    /** Pseudo keys that select groups of properties in query options. */
    public static final PropertyKey DEFAULT_ENTITY_PROPERTY = new PropertyKey("DEFAULT_ENTITY", 0L);
    public static final PropertyKey FETCH_PROPERTY = new PropertyKey("FETCH", 0L);
    public static final PropertyKey PREFETCH_PROPERTY = new PropertyKey("PREFETCH", 0L);
    public static final PropertyKey VOLATILE_PROPERTY = new PropertyKey("VOLATILE", 0L);
    public static final PropertyKey TRANSIENT_PROPERTY = new PropertyKey("TRANSIENT", 0L);

    /** Database row id; 0 while the record is not stored. */
    private long id;
    /** True for records built on the client side that have no database row behind them. */
    private boolean isTransient;
    /** Bits of the properties the row this record was read from holds. */
    private long propertyMask;
    private int updateCount;

    public MediaRecord()
    {
        this(null, true);
    }

    public MediaRecord(ItemResult row, boolean idsOnly)
    {
        super(row, true);
        isTransient = idsOnly;
        if (row != null)
        {
            propertyMask = getPropertyMask(row, !idsOnly);
        }
    }

    public MediaRecord(Map<PropertyKey, Object> properties, boolean publicMutation)
    {
        super(properties, publicMutation);
        isTransient = true;
    }

    public MediaRecord(long id, boolean isTransient, ItemResult row, MediaQueryOptions options)
    {
        this(row, isTransient);
        this.id = id;
        if (row != null)
        {
            applyProperties(row, options);
        }
    }

    public long getId()
    {
        return id;
    }

    public long getLibraryId()
    {
        return id;
    }

    public long getRecordId()
    {
        return id;
    }

    /*
     * Typed reads under the short names the share classes use.
     */
    protected int getInt(PropertyKey key)
    {
        return getIntValue(key);
    }

    protected String getString(PropertyKey key)
    {
        return getStringValue(key);
    }

    protected Date getDate(PropertyKey key)
    {
        return getDateValue(key);
    }

    protected com.altarel.util.URL getUrl(PropertyKey key)
    {
        Object value = getProperty(key);
        if (value == null || value instanceof com.altarel.util.URL)
        {
            return (com.altarel.util.URL) value;
        }
        return new com.altarel.util.URL(value.toString());
    }

    /**
     * Where the record's device lives, as device kind bits (8 is the cloud).
     */
    public int getLocationFlags()
    {
        return getDeviceKind();
    }

    /**
     * Marks the property as changed.
     */
    protected void notifyPropertyChanged(PropertyKey key)
    {
        markChanged(key);
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public boolean isTransient()
    {
        return isTransient;
    }

    /**
     * The property values of this record as one row.
     */
    public ItemResult getItemResult()
    {
        return new ItemResult(getProperties());
    }

    public long getPropertyMask()
    {
        return propertyMask;
    }

    /**
     * Keys of the properties set on this record; with includeEmpty false, keys whose value is null
     * are left out.
     */
    public Set<PropertyKey> getPropertyKeys(boolean includeEmpty)
    {
        HashSet<PropertyKey> keys = new HashSet<PropertyKey>();
        for (PropertyKey key : getProperties().keySet())
        {
            if (includeEmpty || getProperties().get(key) != null)
            {
                keys.add(key);
            }
        }
        return keys;
    }

    public Object getPropertyValue(PropertyKey key)
    {
        return getProperty(key);
    }

    public void setPropertyValue(PropertyKey key, Object value)
    {
        setProperty(value, key);
    }

    protected int getIntValue(PropertyKey key)
    {
        return getIntProperty(key);
    }

    protected long getLongValue(PropertyKey key)
    {
        Object value = getProperty(key);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    protected double getDoubleValue(PropertyKey key)
    {
        return getDoubleProperty(key);
    }

    protected String getStringValue(PropertyKey key)
    {
        Object value = getProperty(key);
        return value != null ? value.toString() : null;
    }

    protected Date getDateValue(PropertyKey key)
    {
        Object value = getProperty(key);
        if (value instanceof Number)
        {
            return new Date(((Number) value).longValue());
        }
        return (Date) value;
    }

    protected void setIntValue(PropertyKey key, int value)
    {
        setProperty(key, value);
    }

    protected void setLongValue(PropertyKey key, long value)
    {
        setProperty(key, value);
    }

    protected void setDoubleValue(PropertyKey key, double value)
    {
        setProperty(key, value);
    }

    protected void setStringValue(PropertyKey key, String value)
    {
        setProperty(key, value);
    }

    protected void setDateValue(PropertyKey key, Date value)
    {
        setProperty(key, value);
    }

    /**
     * Returns the date when it may replace the stored one (it is not older), else null.
     */
    protected Date checkDate(Date date, PropertyKey key)
    {
        return validateDate(date, key);
    }

    /**
     * Bits of the properties the row holds. Subclasses name the keys that decide it.
     */
    protected long getPropertyMask(ItemResult row, boolean isNew)
    {
        return computePropertyMask(row, null, isNew);
    }

    /**
     * Ors the bits of the row's keys; with keys given, only those keys count. A new record (no
     * database row yet) counts every key the row holds.
     */
    protected long computePropertyMask(ItemResult row, Set<PropertyKey> keys, boolean isNew)
    {
        long mask = 0L;
        if (row != null)
        {
            for (PropertyKey key : row.keySet())
            {
                if (isNew || keys == null || keys.contains(key))
                {
                    mask |= key.getBit();
                }
            }
        }
        return mask;
    }

    /**
     * Takes the row's values for the requested keys (all of them when options is null).
     */
    void applyProperties(ItemResult row, MediaQueryOptions options)
    {
        for (PropertyKey key : row.keySet())
        {
            if (options == null || options.isEmpty() || options.contains(key))
            {
                getProperties().put(key, row.get(key));
            }
        }
    }

    /**
     * Begins a batch of changes; endUpdate posts the change once the last batch ends.
     */
    public synchronized void beginUpdate()
    {
        updateCount++;
    }

    public synchronized void endUpdate()
    {
        if (updateCount > 0 && --updateCount == 0)
        {
            notifyChanged();
        }
    }

    /**
     * Compares the property values with another record's: 0 when equal, else the bits of the
     * differing properties (-1 in strict mode).
     */
    public long compareProperties(Object other, boolean strict)
    {
        return diff(other, strict);
    }

    /** The id across devices; an item only on this device has no global one yet, and its persistent id names it. */
    public String getGlobalId()
    {
        String globalId = getGlobalPersistentId();
        return globalId != null ? globalId : getPersistentId();
    }

    public long getDatabaseId()
    {
        return id;
    }

    public void setLastModifiedDate(Date date)
    {
        setLastModificationDate(date);
    }

    public void setAddedDate(Date date)
    {
        setLibraryInsertionDate(date);
    }

    public Date getCreationDate()
    {
        return getDateValue(CREATION_DATE);
    }

    public void setCreationDate(Date date)
    {
        setDateValue(CREATION_DATE, date);
    }

    /*
     * Kind tests; the subclasses that are of a kind answer true.
     */
    public boolean isPhoto()
    {
        return false;
    }

    public boolean isVideo()
    {
        return false;
    }

    public boolean isAudio()
    {
        return false;
    }

    public boolean isVirtual()
    {
        return false;
    }

    public boolean isStory()
    {
        return false;
    }

    public boolean isAlbum()
    {
        return false;
    }

    public boolean isEvent()
    {
        return false;
    }

    public boolean isCollection()
    {
        return false;
    }

    public boolean isItemGroup()
    {
        return false;
    }

    public boolean isDynamicGroup()
    {
        return false;
    }

    public boolean isRealTimesGroup()
    {
        return false;
    }

    public boolean isRealTimes()
    {
        return isRealTimesGroup();
    }

    /** Bits of the properties the last reconciliation changed. */
    private long changes;

    public long getChanges()
    {
        return changes;
    }

    public void setChanges(long changes)
    {
        this.changes = changes;
    }

    /**
     * Bits of the properties whose values differ from the other record's, among the given keys
     * (all keys when none are given); -1 as soon as one differs when stopAtFirst is set.
     */
    public long computeChanges(MediaRecord other, Set<PropertyKey> keys, boolean stopAtFirst)
    {
        if (keys == null)
        {
            return diffMap(other.getProperties(), null, stopAtFirst);
        }
        HashSet<PropertyKey> ignored = new HashSet<PropertyKey>(getProperties().keySet());
        ignored.addAll(other.getProperties().keySet());
        ignored.removeAll(keys);
        return diffMap(other.getProperties(), ignored, stopAtFirst);
    }

    /**
     * True when the other record holds the same property values.
     */
    public boolean isEquivalentTo(MediaRecord other)
    {
        return other != null && diffMap(other.getProperties(), null, true) == 0;
    }

    public long getEntityId()
    {
        return id;
    }

    /**
     * The properties changed since the record was read or last saved.
     */
    public ChangedProperties getChangedProperties()
    {
        return new ChangedProperties(getChangeFlags());
    }

    /**
     * A set of changed properties, by their bits.
     */
    public static final class ChangedProperties
    {
        private final long bits;

        ChangedProperties(long bits)
        {
            this.bits = bits;
        }

        public boolean includes(PropertyKey key)
        {
            return key.getBit() != 0 && (bits & key.getBit()) != 0;
        }
    }

    /**
     * Called before the record is written; records with state kept outside their properties
     * store it here.
     */
    public void prepareForSave()
    {
    }

    public Date getCreateDate()
    {
        return getCreationDate();
    }

    public void setCreateDate(Date date)
    {
        setCreationDate(date);
    }

    public long getObjectId()
    {
        return id;
    }

    /**
     * The record's kind bits (media type, group type or notification type); 0 here.
     */
    public int getTypeFlags()
    {
        return 0;
    }

    protected byte[] getDataProperty(PropertyKey key)
    {
        Object value = getProperty(key);
        return value instanceof byte[] ? (byte[]) value : null;
    }

    protected void setDataProperty(PropertyKey key, byte[] data)
    {
        setProperty(data, key);
    }

    protected void setDateProperty(PropertyKey key, Date date)
    {
        setProperty(key, date);
    }

    /** The entity's key (its URL or URI), which queries by KEY match. */
    public String getIdentifier()
    {
        return getStringValue(IDENTIFIER);
    }

    /** A record without a persistent id of its own (a new story or album) is also known by it. */
    public void setIdentifier(String identifier)
    {
        setStringValue(IDENTIFIER, identifier);
        if (getStringValue(MediaEntity.PERSISTENT_ID) == null)
        {
            setStringValue(MediaEntity.PERSISTENT_ID, identifier);
        }
    }
}
