/*
 * Chains an upload into publishing. When the earlier step reports through either callback
 * interface, an error is passed to next. Success makes the owner publish the same item with the
 * same parameters, and next then receives that result.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.HashMap;

class PublishCallback implements DeviceCallback, ChildrenCallback
{
	final CloudDevice owner; 
	final DeviceCallback next;
	final MediaItem item;
	final HashMap params;
	
	PublishCallback(CloudDevice owner, DeviceCallback next, MediaItem item, HashMap params)
	{
		this.owner = owner;
		this.next = next;
		this.item = item;
		this.params = params;
	}
	
	/** The upload before the publishing step reports here. */
	@Override
	public void onChildren(MediaDevice device, HashMap<String, Object> items, Exception error)
	{
		// The children map is ignored; only the error decides which way the chain goes.
		onComplete(device, error);
	}

	/** Called when an operation completes. */
	@Override
	public void onComplete(MediaDevice device, Exception ex)
	{
		if (ex != null) 
		{
			if (next != null) next.onComplete(device, ex);
		}
		else owner.publishItem(item, params, next);
	}
}
