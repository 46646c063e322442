package com.altarel.util;

/**
 * A position in a sectioned list: the section and the item in it (-1 for the section itself).
 */
public final class IndexPath
{
    public final int section;
    public final int item;

    public IndexPath(int section, int item)
    {
        this.section = section;
        this.item = item;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof IndexPath && ((IndexPath) obj).section == section && ((IndexPath) obj).item == item;
    }

    @Override
    public int hashCode()
    {
        return section * 31 + item;
    }

    @Override
    public String toString()
    {
        return "[" + section + ", " + item + "]";
    }
}
