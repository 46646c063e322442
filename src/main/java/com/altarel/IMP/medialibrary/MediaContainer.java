package com.altarel.IMP.medialibrary;

import com.altarel.IMP.device.Device;
import com.altarel.util.URL;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An entity that holds media items: albums, events, folders and stories. The group type bits say
 * which kind it is (2 album, 4 event, 8 curated story, 0x20 trip); the source type says where it
 * came from.
 */
public abstract class MediaContainer extends MediaEntity
{
    public static final PropertyKey GROUP_TYPE = new PropertyKey("GROUPTYPE", 1L << 45);
    public static final PropertyKey SOURCE_TYPE = new PropertyKey("SOURCETYPE", 1L << 46);
    public static final PropertyKey STATUS = new PropertyKey("STATUS", 1L << 54);

    private List<MediaItem> items;

    public MediaContainer()
    {
        this((List<MediaItem>) null, (ItemResult) null, true);
    }

    public MediaContainer(List<MediaItem> items, ItemResult itemCache, boolean updateCache)
    {
        super(itemCache, updateCache);
        this.items = items != null ? new ArrayList<MediaItem>(items) : new ArrayList<MediaItem>();
    }

    public MediaContainer(Map<PropertyKey, Object> properties, boolean publicMutation)
    {
        super(properties, publicMutation);
        this.items = new ArrayList<MediaItem>();
    }

    public MediaContainer(long id, boolean isTransient, ItemResult itemCache, MediaQueryOptions options)
    {
        super(id, isTransient, itemCache, options);
        this.items = new ArrayList<MediaItem>();
    }

    public List<MediaItem> getItems()
    {
        return items;
    }

    public List<MediaItem> getMediaItems()
    {
        return getItems();
    }

    public void setItems(List<MediaItem> items)
    {
        this.items = items != null ? new ArrayList<MediaItem>(items) : new ArrayList<MediaItem>();
    }

    public void addItem(MediaItem item)
    {
        if (item != null)
        {
            items.add(item);
        }
    }

    public int getItemCount()
    {
        return getItems().size();
    }

    /**
     * The stored property values (the row this container was read from, as changed since).
     */
    public ItemResult getItemCache()
    {
        return getItemResult();
    }

    public int getGroupType()
    {
        return getIntValue(GROUP_TYPE);
    }

    public void setGroupType(int type)
    {
        setIntValue(GROUP_TYPE, type);
    }

    public int getSourceType()
    {
        return getIntValue(SOURCE_TYPE);
    }

    public void setSourceType(int type)
    {
        setIntValue(SOURCE_TYPE, type);
    }

    public String getSourceId()
    {
        return getStringValue(PATH);
    }

    public void setSourceId(String sourceId)
    {
        setStringValue(PATH, sourceId);
    }

    public void setDateCreated(Date date)
    {
        setCreationDate(date);
    }

    public void setDateModified(Date date)
    {
        setLastModificationDate(date);
    }

    public int getStatus()
    {
        return getIntValue(STATUS);
    }

    public void setStatus(int status)
    {
        setIntValue(STATUS, status);
    }

    public Object getValue(PropertyKey key)
    {
        return getPropertyValue(key);
    }

    @Override
    public boolean isItemGroup()
    {
        return true;
    }

    @Override
    public boolean isDynamicGroup()
    {
        return isDynamic();
    }

    @Override
    public boolean isAlbum()
    {
        return (getGroupType() & 2) != 0;
    }

    @Override
    public boolean isEvent()
    {
        return (getGroupType() & 4) != 0;
    }

    @Override
    public boolean isStory()
    {
        return (getGroupType() & 8) != 0;
    }

    public boolean isDynamic()
    {
        return false;
    }

    public boolean isOpen()
    {
        return true;
    }

    public boolean isClosed()
    {
        return false;
    }

    public boolean supportsReorder()
    {
        return false;
    }

    public boolean isReadOnly()
    {
        return false;
    }

    @Override
    public boolean isContainer()
    {
        return true;
    }

    public String getUri(Object... parameters)
    {
        return "rltms://group/?pid=" + getPersistentId();
    }

    public String getDisplayTitle()
    {
        String title = getStringValue(displayTitle);
        return title != null ? title : getTitle();
    }

    public void setDisplayTitle(String title)
    {
        setStringValue(TITLE, title);
    }

    /**
     * The text shown under the title; the description.
     */
    public String getDetailText()
    {
        return getDescription();
    }

    public String getDeviceName()
    {
        Device device = getDevice();
        return device != null ? device.getName() : null;
    }

    /**
     * The URLs of up to count items, in item order.
     */
    public List<URL> getUrls(int count)
    {
        return collectUrls(count);
    }

    /**
     * The artwork of up to count items, in item order: the images a tile shows for the container.
     */
    public List<URL> getThumbnailURLs(int count)
    {
        List<URL> urls = new ArrayList<URL>(count);
        for (MediaItem item : getItems())
        {
            if (urls.size() >= count)
            {
                break;
            }
            URL url = item.getArtworkURL();
            if (url != null)
            {
                urls.add(url);
            }
        }
        return urls;
    }

    /** The first item's artwork, or null. */
    public URL getArtworkURL()
    {
        List<URL> urls = getThumbnailURLs(1);
        return urls.isEmpty() ? null : urls.get(0);
    }

    protected List<URL> collectUrls(int count)
    {
        List<URL> urls = new ArrayList<URL>(count);
        for (MediaItem item : getItems())
        {
            if (urls.size() >= count)
            {
                break;
            }
            URL url = item.getUrl();
            if (url != null)
            {
                urls.add(url);
            }
        }
        return urls;
    }

    /**
     * The entity's release date (or else its insertion date) as yyyyMMdd, or "" when it has none.
     */
    public static String getDateString(MediaEntity entity)
    {
        Date date = entity.getReleaseDate();
        if (date == null)
        {
            date = entity.getLibraryInsertionDate();
        }
        return date != null ? new SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(date) : "";
    }

    /**
     * Saves the container's presentation state; plain containers keep none.
     */
    public void persistTheme()
    {
    }

    @Override
    public int getTypeFlags()
    {
        return getGroupType();
    }

    public static final PropertyKey START_DATE = new PropertyKey("STARTDATE", 1L);
    public static final PropertyKey END_DATE = new PropertyKey("ENDDATE", 1L);

    public Date getStartDate()
    {
        return getDateValue(START_DATE);
    }

    public void setStartDate(Date date)
    {
        setDateValue(START_DATE, date);
    }

    public Date getEndDate()
    {
        return getDateValue(END_DATE);
    }

    public void setEndDate(Date date)
    {
        setDateValue(END_DATE, date);
    }

    public void setDateAdded(Date date)
    {
        setLibraryInsertionDate(date);
    }

    public boolean isCurated()
    {
        return false;
    }

    public boolean isTripEnabled()
    {
        return false;
    }

    /** A story the user made by hand (source type 16). */
    public boolean isAdHoc()
    {
        return getSourceType() == 16;
    }

    /** A look-back story (flag 0x1000000). */
    public boolean isLookback()
    {
        return (getFlags() & 0x1000000) != 0;
    }

    /** Starts a batch of edits; endEditing ends it (and posts the change). */
    public void beginEditing()
    {
        beginUpdate();
    }

    public void endEditing()
    {
        endUpdate();
    }

    /**
     * The container as an SDK story; plain containers are not stories, so null.
     */
    public com.altarel.realtimes.sdksupport.StoryProxy toStoryProxy(String cloudId)
    {
        return null;
    }

    public static final PropertyKey REALTIMES_URI = new PropertyKey("REALTIMESURI", 1L);

    public String getRealTimesUri()
    {
        return getStringValue(REALTIMES_URI);
    }

    public void setRealTimesUri(String uri)
    {
        setStringValue(REALTIMES_URI, uri);
    }

    /** The container's group type under the suggested stories' name (4: an event story). */
    public int getLibraryType()
    {
        return getGroupType();
    }

    public void setLibraryType(int type)
    {
        setGroupType(type);
    }

    /** The container's date (its release date). */
    public void setDate(Date date)
    {
        setReleaseDate(date);
    }

    public void beginEdit()
    {
        beginEditing();
    }

    public void endEdit()
    {
        endEditing();
    }

    /** The title the user gave, or null when the container goes by its made-up title. */
    public String getTitleOverride()
    {
        return getStringValue(TITLE);
    }

    /** Gives a container without a title of its own the title made from its place or dates. */
    public void resolveTitle()
    {
        if (getTitleOverride() == null)
        {
            setDisplayTitle(ItemTitleFormatter.format(this, false, com.altarel.IMP.ui.application.App.getContext()));
        }
    }

    /** Called once a save has stored the container: its changes are no longer pending. */
    public void onSaveFinished()
    {
        setChanges(0);
    }

    public boolean isStickeredPhoto()
    {
        return false;
    }

    /** Artwork of up to count items, in item order. */
    public List<URL> getArtworkURLs(int count)
    {
        return getThumbnailURLs(count);
    }

    public List<URL> getImageUrls(int count)
    {
        return getArtworkURLs(count);
    }

    public List<URL> getImageURLs(int count)
    {
        return getArtworkURLs(count);
    }

    public List<URL> getCoverImageURLs(int count)
    {
        return getArtworkURLs(count);
    }

    public URL getImageUrl()
    {
        return getArtworkURL();
    }

    public MediaItem getItem(int index)
    {
        return getItems().get(index);
    }

    /** The container's id on the cloud, or 0 when it has none. */
    public long getRemoteId()
    {
        Object value = getProperty(MediaItem.cloudIdKey);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public void removeItem(MediaItem item)
    {
        items.remove(item);
    }

    /** The date the container sorts by: its start date, else when it was added. */
    public Date getSortDate()
    {
        Date date = getStartDate();
        return date != null ? date : getLibraryInsertionDate();
    }

    /** When the container was last played, as stored. */
    public Date getPlayDate()
    {
        return getDateProperty(MediaEntity.PLAY_DATE);
    }
}
