/*
 * Keeps an entity's values in a map from PropertyKey to object, along with a change mask built
 * from the keys' bits and a revision number. Typed setters mark the key's bit before storing and
 * drop the key for zero or null values, so absent and zero read back alike. diff compares two bags
 * key by key only when their revisions allow it, and equals and hashCode build on diff and the
 * revision. notifyChanged posts a change event when any bit has been marked.
 */
package unnamed;

import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.PropertyKey;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class PropertyBag
{

    private long changeFlags;
    private long revision;
    protected Map<PropertyKey, Object> properties;

    public PropertyBag()
    {
        this(null, true);
    }

    public PropertyBag(Map<PropertyKey, Object> map)
    {
        this(map, true);
    }

    /**
     * With flag true the map is copied; with false the bag shares the caller's map, so later
     * changes on either side show in both. A null map gives a new empty map.
     */
    public PropertyBag(Map<PropertyKey, Object> map, boolean flag)
    {
        changeFlags = 0L;
        revision = 0L;
        if (map != null)
        {
            if (flag)
            {
                properties = new HashMap<>(map);
                return;
            } else
            {
                properties = map;
                return;
            }
        } else
        {
            properties = new HashMap<>();
            return;
        }
    }

    /**
     * Handles null: two nulls match, and a null never matches a non-null value.
     */
    protected static boolean valuesEqual(Object obj, Object obj1)
    {
        return obj == obj1 || obj != null && obj.equals(obj1);
    }

    /**
     * Returns -1 when obj is null, is not an instance of this bag's class, or has a non-zero
     * revision different from this bag's non-zero revision. For example, revisions 5 and 7 give
     * -1, while 0 and 7 go on to compare the maps.
     */
    public long diff(Object obj, HashSet<PropertyKey> hashset, boolean flag)
    {
        long l = -1L;
        if (obj != null && getClass().isInstance(obj))
        {
            PropertyBag other = (PropertyBag)obj;
            long l1 = getRevision();
            long l2 = other.getRevision();
            if (l1 == 0L || l2 == 0L || l1 == l2)
            {
                return diffMap(other.properties, hashset, flag);
            }
        }
        return l;
    }

    /**
     * Applies the same revision rules but calls the two-argument diffMap, which subclasses may
     * override to ignore keys.
     */
    public long diff(Object obj, boolean flag)
    {
        long l = -1L;
        if (obj != null && getClass().isInstance(obj))
        {
            PropertyBag other = (PropertyBag)obj;
            long l1 = getRevision();
            long l2 = other.getRevision();
            if (l1 == 0L || l2 == 0L || l1 == l2)
            {
                return diffMap(other.properties, flag);
            }
        }
        return l;
    }

    // Returns the bits of all differing properties not in the ignore set,
    // or -1 in strict mode as soon as one differs.
    protected long diffMap(Map<PropertyKey, Object> map, Set<PropertyKey> hashset, boolean flag)
    {
        Map<PropertyKey, Object> map1 = properties;
        // Walks the union of both key sets, so a key present on only one side is compared against
        // null. For example, this {TITLE 'a', DESCRIPTION 'x'} against {TITLE 'b'} gives 16 | 256
        // = 272 when not strict.
        HashSet<PropertyKey> hashset1 = new HashSet<>();
        hashset1.addAll(map1.keySet());
        hashset1.addAll(map.keySet());
        long l = 0L;
        for (PropertyKey propertykey : hashset1)
        {
            if (valuesEqual(map1.get(propertykey), map.get(propertykey)))
            {
                continue;
            }
            // Ignored keys are checked only after a difference is found, so they never add bits or
            // end a strict check.
            if (hashset != null && hashset.contains(propertykey))
            {
                continue;
            }
            if (flag)
            {
                l = -1L;
                break;
            }
            l |= propertykey.getBit();
        }
        return l;
    }

    protected long diffMap(Map<PropertyKey, Object> map, boolean flag)
    {
        return diffMap(map, null, flag);
    }

    public Object getProperty(PropertyKey propertykey)
    {
        return properties.get(propertykey);
    }

    // Returns null when the stored date is newer than the given one.
    protected Date validateDate(Date date, PropertyKey propertykey)
    {
        if (date == null)
        {
            return null;
        }
        Date current = getDateProperty(propertykey);
        // An equal time is accepted, because only a strictly later stored date rejects the new
        // one.
        if (current != null && current.getTime() > date.getTime())
        {
            return null;
        }
        return date;
    }

    /**
     * Makes a shallow copy: the values themselves are shared with the bag.
     */
    public Map<PropertyKey, Object> copyProperties()
    {
        return new HashMap<>(properties);
    }

    public final void setRevision(long l)
    {
        revision = l;
    }

    /**
     * Unlike the typed overloads, this stores the value as given, so a null keeps the key present
     * instead of removing it.
     */
    public void setProperty(Object obj, PropertyKey propertykey)
    {
        markChanged(propertykey);
        properties.put(propertykey, obj);
    }

    public void setProperty(PropertyKey propertykey, double d)
    {
        markChanged(propertykey);
        // Zero is stored as an absent key, so a getter returns 0 and diff sees no difference
        // between zero and unset. The long, int, URL, String and Date overloads follow the same
        // rule for zero or null.
        if (d != 0.0D)
        {
            properties.put(propertykey, Double.valueOf(d));
            return;
        } else
        {
            properties.remove(propertykey);
            return;
        }
    }

    public void setProperty(PropertyKey propertykey, int i)
    {
        markChanged(propertykey);
        if (i != 0)
        {
            properties.put(propertykey, Integer.valueOf(i));
            return;
        } else
        {
            properties.remove(propertykey);
            return;
        }
    }

    public void setProperty(PropertyKey propertykey, long l)
    {
        markChanged(propertykey);
        if (l != 0L)
        {
            properties.put(propertykey, Long.valueOf(l));
            return;
        } else
        {
            properties.remove(propertykey);
            return;
        }
    }

    public void setProperty(PropertyKey propertykey, URL url)
    {
        markChanged(propertykey);
        if (url != null)
        {
            properties.put(propertykey, url);
            return;
        } else
        {
            properties.remove(propertykey);
            return;
        }
    }

    public void setProperty(PropertyKey propertykey, String s)
    {
        markChanged(propertykey);
        if (s != null)
        {
            properties.put(propertykey, s);
            return;
        } else
        {
            properties.remove(propertykey);
            return;
        }
    }

    public void setProperty(PropertyKey propertykey, Date date)
    {
        markChanged(propertykey);
        if (date != null)
        {
            properties.put(propertykey, date);
            return;
        } else
        {
            properties.remove(propertykey);
            return;
        }
    }

    public boolean canEqual(Object obj)
    {
        return true;
    }

    /**
     * Ignores order and how often items repeat, needing only equal size and mutual containsAll, so
     * [a, a, b] and [a, b, b] count as equal. One null list against a non-null list is unequal.
     */
    protected <T> boolean listsEqual(List<T> list, List<T> list1)
    {
        if (list == null && list1 == null)
        {
            return true;
        }
        if ((list != null || list1 == null) && (list == null || list1 != null))
        {
            return list.size() == list1.size() && list.containsAll(list1) && list1.containsAll(list);
        } else
        {
            return false;
        }
    }

    public final long getRevision()
    {
        return revision;
    }

    public URL getMediaProperty(PropertyKey propertykey)
    {
        return (URL)properties.get(propertykey);
    }

    void setChangeFlags(long l)
    {
        changeFlags = l;
    }

    public Date getDateProperty(PropertyKey propertykey)
    {
        return (Date)properties.get(propertykey);
    }

    /**
     * Returns the live map, so changes made through it do not mark the change mask.
     */
    public final Map<PropertyKey, Object> getProperties()
    {
        return properties;
    }

    protected String getStringProperty(PropertyKey propertykey)
    {
        return (String)properties.get(propertykey);
    }

    public void resetChangeFlags()
    {
        changeFlags = 0L;
    }

    /**
     * A missing key reads as 0, and a value of another type throws ClassCastException; the int and
     * double getters behave the same way.
     */
    public long getLongProperty(PropertyKey propertykey)
    {
        Long value = (Long)properties.get(propertykey);
        if (value != null)
        {
            return value.longValue();
        } else
        {
            return 0L;
        }
    }

    /**
     * Posts only when some bit is set, and leaves the mask unchanged afterwards.
     */
    public void notifyChanged()
    {
        if (changeFlags != 0L)
        {
            MediaLibraryChangeEvent.notifyChanged(this, this);
        }
    }

    /**
     * Uses the strict diff, so any differing key, a revision mismatch or a different class makes
     * this false.
     */
    @Override
    public boolean equals(Object obj)
    {
        return diff(obj, true) == 0L && canEqual(obj);
    }

    public int getIntProperty(PropertyKey propertykey)
    {
        Integer value = (Integer)properties.get(propertykey);
        if (value != null)
        {
            return value.intValue();
        } else
        {
            return 0;
        }
    }

    public long getChangeFlags()
    {
        return changeFlags;
    }

    public double getDoubleProperty(PropertyKey propertykey)
    {
        Double value = (Double)properties.get(propertykey);
        if (value != null)
        {
            return value.doubleValue();
        } else
        {
            return 0.0D;
        }
    }

    /**
     * Does nothing when every bit is already set. Otherwise the bit is ORed in even if the value
     * did not change; a key whose bit is the sign bit makes the mask negative, which logs an
     * error.
     */
    public void markChanged(PropertyKey propertykey)
    {
        if (changeFlags != 0xffffffffffffffffL)
        {
            changeFlags = changeFlags | propertykey.getBit();
            if (changeFlags < 0L)
            {
                AppLog.error("RP-MediaLibrary", (new StringBuilder()).append("Overflow in the propertyChangeFlagBitfield for property ").append(propertykey.toString()).toString());
            }
        }
    }

    /**
     * A non-zero revision is truncated to int and used as the hash; only bags with revision 0 hash
     * by their map.
     */
    @Override
    public int hashCode()
    {
        long l = getRevision();
        if (l != 0L)
        {
            return (int)l;
        } else
        {
            return properties.hashCode();
        }
    }

    /**
     * Writes the class name and hash code, then one key and value per line, taken from a copy of
     * the map.
     */
    @Override
    public String toString()
    {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append((new StringBuilder()).append(getClass().getName()).append(": ").append(hashCode()).toString());
        for (Map.Entry<PropertyKey, Object> entry : copyProperties().entrySet())
        {
            stringbuilder.append("\n\t");
            stringbuilder.append(entry.getKey().toString());
            stringbuilder.append(": ");
            stringbuilder.append(entry.getValue().toString());
        }

        return stringbuilder.toString();
    }
}
