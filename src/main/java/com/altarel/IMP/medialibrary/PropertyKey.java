/*
 * Defines a named property identifier that carries a long bit used in change masks and diffs.
 * Equality depends only on the name, while hashing uses the bit and falls back to the name, and
 * getBit and getMask return the same value.
 */
package com.altarel.IMP.medialibrary;

public class PropertyKey
{

    private long bit;
    private String name;

    public PropertyKey(String name, long bit)
    {
        this.name = name;
        this.bit = bit;
    }

    public String getName()
    {
        return name;
    }

    public long getBit()
    {
        return bit;
    }

    /**
     * Any instance of this class or a subclass with an equal name matches, and two null names
     * match each other; the bit is never compared.
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean flag1 = false;
        boolean flag = flag1;
        if (obj != null)
        {
            flag = flag1;
            if (getClass().isInstance(obj))
            {
                obj = (PropertyKey)obj;
                if (name != null)
                {
                    flag = name.equals(((PropertyKey) (obj)).name);
                } else
                {
                    flag = flag1;
                    if (((PropertyKey) (obj)).name == null)
                    {
                        flag = true;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Uses the Long hash of a non-zero bit, so bit 16 hashes to 16. A key with bit 0 hashes by its
     * name, or to 0 when it has no name.
     */
    @Override
    public int hashCode()
    {
        if (bit != 0L)
        {
            return Long.valueOf(bit).hashCode();
        }
        if (name != null)
        {
            return name.hashCode();
        } else
        {
            return 0;
        }
    }

    @Override
    public String toString()
    {
        return name;
    }

    /**
     * True for properties whose values the reconciler copies from one record to another; the
     * pseudo keys that select groups of properties (bit 0) are not.
     */
    public boolean isMergeable()
    {
        return bit != 0L;
    }

    /** The property's bit, for change masks. */
    public long getMask()
    {
        return bit;
    }
}
