/*
 * Continues a create-collection request once a cloud item's id has been looked up. On success it
 * adds that id to the owner's pending collection items; otherwise it reports to the next callback.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

class CloudIdLookupCallback implements DeviceDataCallback
{
	final CloudDevice owner;
	final DeviceCallback next;
	
	CloudIdLookupCallback(CloudDevice owner, DeviceCallback next)
	{
		this.owner = owner;
		this.next = next;
	}
	
	@Override
	public void onComplete(MediaDevice device, HashMap<String, Object> data, Exception ex)
	{
		// An error, or a missing or empty pending item list, ends the chain and passes the
		// exception (possibly null) on to next.
		if (ex != null || owner.mCreateCollectionTask.items == null || owner.mCreateCollectionTask.items.size() <= 0)
		{
			if (next != null) next.onComplete(owner, ex);
		}
		else
		{
			String cloudItemId = (String) data.get("id");
			// next is not called on this path when an id came back.
			if (cloudItemId != null) 
			{
				ArrayList<String> tmpList = new ArrayList<String>();
				tmpList.add(cloudItemId);
				// The add result goes to the pending task's own callback, which is cast to
				// OperationCallback, rather than to next.
				owner.addToCollection(owner.mCreateCollectionTask.items, tmpList, (OperationCallback) owner.mCreateCollectionTask.callback);
			}
			else if (next != null)
			{
				next.onComplete(owner, new Exception("No id returned for cloud item"));
			}
		}
	}
}
