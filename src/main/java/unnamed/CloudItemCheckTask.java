/*
 * Deferred check posted by MediaBrowserFragment after a transfer reaches state 7: if no displayed
 * item has the transferred item's id, the fragment refreshes its selection state.
 */
package unnamed;

class CloudItemCheckTask implements Runnable 
{	
	final MediaBrowserFragment fragment;	
	final String globalPersistentId;
	
	CloudItemCheckTask(MediaBrowserFragment fragment, String globalPersistentId)
	{
		this.fragment = fragment;
		this.globalPersistentId = globalPersistentId;
	}

	@Override
	public void run() 
	{
		if (!fragment.containsItemWithKey(globalPersistentId))
			fragment.refreshSelectionState();
	}
	
}
