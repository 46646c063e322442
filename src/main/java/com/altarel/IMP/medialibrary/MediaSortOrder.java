/*
 * Holds one sort step (a property key, a direction and where null values go) and applies it as a
 * comparator over records, reading each record's value for the key. Two steps are equal when key,
 * direction and null placement all match, and hashCode combines the same three fields, so steps
 * can serve as keys in hash-based collections.
 */
package com.altarel.IMP.medialibrary;

import java.util.Comparator;

/**
 * One sort step of a query: the property to sort by, its direction, and where empty values go.
 */
public class MediaSortOrder implements Comparator<MediaRecord>
{
    private final PropertyKey key;
    private final boolean ascending;
    /**
     * When true, a record whose value is null sorts after every non-null value. The two-argument
     * constructor sets it true.
     */
    private final boolean nullsLast;

    public MediaSortOrder(PropertyKey key, boolean ascending)
    {
        this(key, ascending, true);
    }

    public MediaSortOrder(PropertyKey key, boolean ascending, boolean nullsLast)
    {
        this.key = key;
        this.ascending = ascending;
        this.nullsLast = nullsLast;
    }

    public PropertyKey getPropertyKey()
    {
        return key;
    }

    public PropertyKey getKey()
    {
        return key;
    }

    public boolean isAscending()
    {
        return ascending;
    }

    public boolean isNullsLast()
    {
        return nullsLast;
    }

    /**
     * Orders two records by this step's property. Empty values go last (or first), whatever the
     * direction; strings compare without case.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compare(MediaRecord r1, MediaRecord r2)
    {
        Object v1 = r1.getPropertyValue(key);
        Object v2 = r2.getPropertyValue(key);
        // Null handling returns before the direction is applied, so null placement does not flip
        // for a descending step. Example: with nullsLast true, v1 null and v2 "a", (true == true)
        // gives 1, so r1 goes after r2 in both directions.
        if (v1 == null || v2 == null)
        {
            if (v1 == v2)
            {
                return 0;
            }
            return (v1 == null) == nullsLast ? 1 : -1;
        }
        int result;
        if (v1 instanceof String && v2 instanceof String)
        {
            result = ((String) v1).compareToIgnoreCase((String) v2);
        }
        else if (v1 instanceof Number && v2 instanceof Number)
        {
            // Mixed number types compare as doubles, so Integer 3 and Long 3 are equal.
            result = Double.compare(((Number) v1).doubleValue(), ((Number) v2).doubleValue());
        }
        else if (v1 instanceof Comparable && v1.getClass().isInstance(v2))
        {
            // Only used when v2 is an instance of v1's class, so compareTo is not handed an
            // unrelated type.
            result = ((Comparable) v1).compareTo(v2);
        }
        else
        {
            // Values of unrelated types fall back to comparing their text forms, case-sensitively.
            result = v1.toString().compareTo(v2.toString());
        }
        return ascending ? result : -result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof MediaSortOrder))
        {
            return false;
        }
        MediaSortOrder other = (MediaSortOrder) obj;
        return ascending == other.ascending && nullsLast == other.nullsLast
                && (key == null ? other.key == null : key.equals(other.key));
    }

    @Override
    public int hashCode()
    {
        return (key != null ? key.hashCode() : 0) * 31 + (ascending ? 1 : 0) * 2 + (nullsLast ? 1 : 0);
    }

    @Override
    public String toString()
    {
        return key + (ascending ? " asc" : " desc");
    }
}
