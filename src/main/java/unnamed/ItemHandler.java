/*
 * Callback interface for being told when an item is added or removed.
 */
package unnamed;

public interface ItemHandler
{
    public void onItemAdded(final Item item);
    
    public void onItemRemoved(final Item item);
}
