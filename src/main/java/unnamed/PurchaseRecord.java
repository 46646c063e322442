package unnamed;

import com.altarel.IMP.medialibrary.PropertyKey;

/**
 * One column of a table in the older library schema (DataModel): the property it stores, its
 * column name (productId), its SQL type, and the value kind that RowMapper converts with
 * (0 text, 1 int, 2 long, 3 double, 4 float, 5 URL text, 6 date as milliseconds).
 */
public class PurchaseRecord
{
    /** The property the column holds; null for plain link columns. */
    public final PropertyKey item;
    /** Column name. */
    public final String productId;
    /** SQL type. */
    public final String type;
    /** Value kind, see the class comment. */
    public final int state;

    public PurchaseRecord(PropertyKey item, String type, int state)
    {
        this.item = item;
        this.productId = item.getName();
        this.type = type;
        this.state = state;
    }

    /**
     * A link-table column holding a row id.
     */
    public PurchaseRecord(String name, String type)
    {
        this.item = new PropertyKey(name, 0L);
        this.productId = name;
        this.type = type;
        this.state = 2;
    }

    @Override
    public String toString()
    {
        return productId + " " + type;
    }
}
