/*
 * Holds the single MetadataLock, created once when this class initializes.
 */
package unnamed;

final class MetadataLockHolder 
{
	public static final MetadataLock INSTANCE = new MetadataLock();
}
