/*
 * Forwards a resolved media item and its error to the owning task's callback, adding the task's
 * device.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

class ResolveCallback implements MediaItemResultCallback {

	final ResolveUrlTask task;
	
	ResolveCallback( ResolveUrlTask owner ) 
	{
		task = owner;
    }

	@Override
	public void onResult( MediaItem item, Exception error ) {
		task.callback.onItem( task.device, item, error );
	}
	
	
}
