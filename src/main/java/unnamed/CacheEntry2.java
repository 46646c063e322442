/*
 * Mutable index record for one cached file in DiskCache's map.
 */
package unnamed;

final class CacheEntry2
{
	public String key;
	public String fileName;
	public long size;
	public long lastAccess;
}
