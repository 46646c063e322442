package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.HashMap;

/**
 * Removes the item once the earlier step succeeds.
 */
class ShareUpdateCallback implements DeviceCallback
{
	final CloudDevice owner; 
	final OperationCallback next;
	final MediaItem item;
	final HashMap params;

	ShareUpdateCallback(CloudDevice owner, OperationCallback next, MediaItem item, HashMap params)
	{
		this.owner = owner;
		this.next = next;
		this.item = item;
		this.params = params;
	}
	
	/** Called when an operation completes. */
	@Override
	public void onComplete(MediaDevice device, Exception ex)
	{
		// Errors stop the chain. On success next is handed on to removeItem.
		if (ex != null) 
		{
			if (next != null) next.onComplete(device, ex);
		}
		else owner.removeItem(item, params, next);
	}
}
