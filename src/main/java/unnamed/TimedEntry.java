package unnamed;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Timed entries track the timing of an activity of the application, together with custom properties.
 */
public class TimedEntry implements Serializable
{
    /** The entry type. */
    private int type;

    /** The entry subtype. */
    private int subtype;

    /** The entry name. */
    private String name;

    /** The entry state. */
    private int state;

    /** The time the entry was created. */
    private long createdAt;

    /** Other properties of the timed entry. */
    private HashMap<String, Object> properties;

    /* All times are kept in milliseconds. */

    /** The start time. */
    private long startMark;

    /** The latest resume mark. */
    private long resumeMark;

    /** The active time accounted for. */
    private long activeMillis;

    /** The elapsed time taken by the entity. */
    private long elapsedMillis;

    /**
     * Creates a new TimedEntry object.
     * 
     * @param type The entry type.
     * @param subtype The entry subtype.
     * @param name The entry name.
     */
    public TimedEntry(int type, int subtype, String name)
    {
        // state starts at 0 and createdAt is the construction time. startMark and resumeMark stay
        // 0 until markStart() and markResume() are called.
        this.type = type;
        this.subtype = subtype;
        this.name = name;
        state = 0;
        createdAt = System.currentTimeMillis();
    }

    /**
     * Accesses a custom property of the entry.
     * 
     * @param key The key of the property to be retrieved.
     * @return The object value of the property, or <code>null</code> if it is not set.
     */
    public Object getExtra(String key)
    {
        // Reading never creates the map; only putExtra() and getProperties() do.
        if (properties == null)
            return null;

        return properties.get(key);
    }

    /**
     * Retrieves the name of the entry.
     * 
     * @return The name of the entry.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the state of the entry.
     * 
     * @param state The state to be set on this entry.
     */
    public void setState(int state)
    {
        this.state = state;
    }

    /**
     * Adds a custom property to the collection of this entry.
     * 
     * @param key The key of the property.
     * @param object The property value.
     */
    public void putExtra(String key, Object object)
    {
        if (properties == null)
            properties = new HashMap<String, Object>();

        // A key that is already present is overwritten. Values must be serializable for the entry
        // itself to be serialized.
        properties.put(key, object);
    }

    /**
     * Retrieves the entry type.
     * 
     * @return The type of this entry.
     */
    public int getType()
    {
        return this.type;
    }

    /**
     * Retrieves the entry subtype.
     * 
     * @return The subtype of this entry.
     */
    public int getSubtype()
    {
        return this.subtype;
    }

    /**
     * Retrieves the entry state.
     * 
     * @return The state of this entry.
     */
    public int getState()
    {
        return this.state;
    }

    /**
     * Marks the start time of this entity.
     */
    public void markStart()
    {
        this.startMark = System.currentTimeMillis();
    }

    /**
     * Marks the start of a paused span, which resumeTimer() then accounts as elapsed time.
     */
    public void markPause()
    {
        this.startMark = System.currentTimeMillis();
    }

    /**
     * Marks a time resume, from which pauseTimer() accounts the active time.
     */
    public void markResume()
    {
        this.resumeMark = System.currentTimeMillis();
    }

    /**
     * Pauses the active timer associated with this entry and accounts for all the time since the last resume mark.
     */
    public void pauseTimer()
    {
        // Must follow markResume(). Resume at 1000 and pause at 4000 add 3000. Pausing twice
        // without a new resume counts the same span again.
        activeMillis += System.currentTimeMillis() - resumeMark;
    }

    /**
     * Returns the active time accounted for by markResume() and pauseTimer().
     * 
     * @return The active time in milliseconds.
     */
    public long getActiveMillis()
    {
        return activeMillis;
    }

    /**
     * Accounts for the time elapsed since the start mark.
     */
    public void resumeTimer()
    {
        // Adds the full span since markStart() on every call. With a start at 10000, calls at
        // 12000 and 15000 add 2000 and then 5000, for a total of 7000.
        elapsedMillis += System.currentTimeMillis() - startMark;
    }

    /**
     * Retrieves the elapsed time that has been accounted by the entity.
     * 
     * @return The elapsed time in milliseconds.
     */
    public long getElapsedMillis()
    {
        return elapsedMillis;
    }

    /**
     * Retrieves the properties of the entry.
     * 
     * @return An <code>HashMap<String, Object></code> with custom entry properties.
     */
    public HashMap<String, Object> getProperties()
    {
        // Returns the live map, so changes made by the caller are part of this entry.
        if (properties == null)
            properties = new HashMap<String, Object>();

        return properties;
    }

    /**
     * Retrieves a <code>long</code> containing the date when this <code>TimedEntry</code> was created.
     * 
     * @return The date when this <code>TimedEntry</code> was created, represented in milliseconds as a <code>long</code>.
     */
    public long getCreatedAt()
    {
        return createdAt;
    }
}
