package unnamed;

import com.altarel.IMP.medialibrary.PropertyKey;

/**
 * The condition of a library query under the name the older library uses: a property, a
 * comparison code and a value, as PropertyPredicate holds them.
 */
public class MediaFilter extends PropertyPredicate
{
    public MediaFilter(Object value, PropertyKey key, int comparison)
    {
        super(value, key, comparison);
    }
}
