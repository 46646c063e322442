/*
 * Turns a shared item's cloud id into a public URL. After the id lookup, it builds a new item from
 * the original's properties, sets the cloud id on it, and asks the owner device to fetch that item
 * with public access. The result goes to a URL-resolving callback.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.HashMap;

class CloudShareUrlCallback implements ChildrenCallback
{
	final CloudDevice owner;
	final FileCallback callback;
	final MediaItem item;
	
	CloudShareUrlCallback(CloudDevice owner, FileCallback callback, MediaItem item)
	{
		this.owner = owner;
		this.callback = callback;
		this.item = item;
	}
	
	@Override
	public void onChildren(MediaDevice device, HashMap<String, Object> cloudIds, Exception ex)
	{
		if (ex != null) 
		{
			AppLog.error("RP-Share", ex.getMessage());
			if (callback != null) callback.onFile(null, ex);
		}
		else if (cloudIds == null || !cloudIds.containsKey("cloudId"))
		{
			// A successful lookup without a "cloudId" key is reported to the caller as a failure
			// with a null file.
			AppLog.error("RP-Share", "NO cloud item id returned, can not resolve URL!");
			if (callback != null) callback.onFile(null, new Exception("NO cloudItem id returned"));
		}
		else 
		{
			String cloudId = (String) cloudIds.get("cloudId");
			// Only the new item gets the cloud id as its persistent id; the item this callback was
			// built with is not modified.
			MediaItem mi = new MediaItem(item.getProperties(), true);
			mi.setPersistentId(cloudId);
			owner.fetchFile(mi, "public", "public", new UrlResolveCallback(this));
		}
	}
}
