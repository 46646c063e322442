/*
 * Callback for CollectionsPicker: all is true when no item was chosen; otherwise the picker's data
 * model already holds the new provider.
 */
package unnamed;

public abstract interface CollectionsPickerListener {
	public abstract void onCollectionPicked(CollectionsPicker collectionsPicker, boolean all, int itemId);
}
