/*
 * Models a detected person as a media entity whose values live in the entity's property store
 * under the four keys declared here. It also keeps two in-memory lists of the items and shared
 * items the person appears in. The name falls back from the user-given title to the display name.
 * The favorite and named states are read from flag bits 1 and 2. Tags are copied on every write,
 * so the entity does not hold on to a caller's list.
 */
package com.altarel.IMP.medialibrary;

import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;

/**
 * A person the people detection found in the user's photos. Flag bits: 1 favorite, 2 named by the
 * user.
 */
public class Person extends MediaEntity implements CloudEntity
{
    public static final PropertyKey CV_ID = new PropertyKey("CVID", 1L);
    public static final PropertyKey DISPLAY_NAME = new PropertyKey("DISPLAYNAME", 1L);
    public static final PropertyKey IMAGE_URL = new PropertyKey("IMAGEURL", 1L);
    public static final PropertyKey TAGS = new PropertyKey("TAGS", 1L);

    /**
     * These lists are held as plain fields rather than in the property store, and they are filled
     * only through addEntity and addSharedEntity.
     */
    private final List<MediaEntity> entities = new ArrayList<MediaEntity>();
    private final List<MediaEntity> sharedEntities = new ArrayList<MediaEntity>();

    public Person()
    {
        super();
    }

    public Person(long id, boolean isTransient, ItemResult row, MediaQueryOptions options)
    {
        super(id, isTransient, row, options);
    }

    @Override
    public String getCvId()
    {
        // getCoviId and setCoviId read and write the same CV_ID property as this getter.
        return getStringValue(CV_ID);
    }

    public String getCoviId()
    {
        return getCvId();
    }

    public void setCoviId(String id)
    {
        setStringValue(CV_ID, id);
    }

    /**
     * The name the user gave, else the name the cloud shows.
     */
    public String getName()
    {
        String name = getTitle();
        // The title wins whenever it is non-null, so an empty title still hides the display name.
        return name != null ? name : getDisplayName();
    }

    public void setName(String name)
    {
        setTitle(name);
    }

    @Override
    public String getDisplayName()
    {
        return getStringValue(DISPLAY_NAME);
    }

    public void setDisplayName(String name)
    {
        setStringValue(DISPLAY_NAME, name);
    }

    public URL getImageUrl()
    {
        return (URL) getProperty(IMAGE_URL);
    }

    public void setImageUrl(URL url)
    {
        setProperty(url, IMAGE_URL);
    }

    @SuppressWarnings("unchecked")
    public List<String> getTags()
    {
        return (List<String>) getProperty(TAGS);
    }

    public void setTags(List<String> tags)
    {
        // Stores a copy, so later changes to the caller's list do not reach the property. A null
        // argument is passed on to setProperty as null.
        setProperty(tags != null ? new ArrayList<String>(tags) : null, TAGS);
    }

    @Override
    public boolean isFavorite()
    {
        // Example: flags 3 give favorite and named; flags 2 give named only.
        return (getFlags() & 1) != 0;
    }

    public boolean isNamed()
    {
        return (getFlags() & 2) != 0;
    }

    /** The items the person is in. */
    public List<MediaEntity> getEntities()
    {
        return entities;
    }

    public void addEntity(MediaEntity entity)
    {
        if (entity != null)
        {
            // Null entities are ignored, but the same entity can be added more than once.
            entities.add(entity);
        }
    }

    /** The shared items the person is in. */
    public List<MediaEntity> getSharedEntities()
    {
        return sharedEntities;
    }

    public void addSharedEntity(MediaEntity entity)
    {
        if (entity != null)
        {
            sharedEntities.add(entity);
        }
    }

    @Override
    public ShareEvent getSharedByEvent()
    {
        // A person has no share events, so both share-event getters return null.
        return null;
    }

    @Override
    public ShareEvent getSharedWithEvent()
    {
        return null;
    }

    public void addTag(String tag)
    {
        // Works on a copy of the current tags and writes it back through setTags, so the stored
        // list is replaced rather than changed in place. A tag already present is not added a
        // second time.
        List<String> tags = getTags() != null ? new ArrayList<String>(getTags()) : new ArrayList<String>();
        if (!tags.contains(tag))
        {
            tags.add(tag);
        }
        setTags(tags);
    }

    public void removeTag(String tag)
    {
        List<String> tags = getTags() != null ? new ArrayList<String>(getTags()) : new ArrayList<String>();
        // List.remove drops only the first equal tag. With no stored tags, an empty list is
        // written rather than null.
        tags.remove(tag);
        setTags(tags);
    }
}
