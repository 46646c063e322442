package unnamed;

/**
 * A property of one table's records (keyName) that is stored in another table (parent), reached
 * through a link table (child): for example an item's group names are the titles of the groups
 * its group entries point at. columnName is the parent's column, or null when the property is
 * the linked records themselves.
 */
public class CascadeRule
{
    public final String keyName;
    public final String columnName;
    public final TableDefinition owner;
    public final TableDefinition parent;
    public final LinkTable child;

    public CascadeRule(String keyName, String columnName, TableDefinition owner, TableDefinition parent, LinkTable child)
    {
        this.keyName = keyName;
        this.columnName = columnName;
        this.owner = owner;
        this.parent = parent;
        this.child = child;
    }
}
