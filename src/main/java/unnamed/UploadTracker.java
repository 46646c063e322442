/*
 * Tracks a batch of uploads to a target device. It makes one entry per item, starts or reuses a
 * transfer for each, and listens for transfer state changes. Each completed transfer dispatches an
 * add-to-collection request (code 303) for its saved item. When no entries are pending it reports
 * to the callback and stops listening.
 */
package unnamed;

import com.altarel.util.NotificationCenter;
import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class UploadTracker implements Observer 
{
	final CloudDevice device;
	
	MediaDevice targetDevice;
	
	ArrayList<TransferEntry> entries;	
	List<String> collectionIds;
	
	DeviceCallback callback;
	
	int pendingCount;
	int failureCount;
	
	UploadTracker( CloudDevice paramCloudDevice, MediaDevice paramMediaDevice, ArrayList items, ArrayList paramList, DeviceCallback paramDeviceCallback )
    {
		device = paramCloudDevice; targetDevice = paramMediaDevice; 

        entries = new ArrayList();
          for ( Iterator iterator = items.iterator(); iterator.hasNext(); )
          {
            MediaLibraryItem item = (MediaLibraryItem)iterator.next();
            TransferEntry entry = new TransferEntry( device, item );
            this.entries.add( entry );        

            // The pending count starts at the number of items, so an empty list leaves it at 0.
            this.pendingCount += 1;
          }
          collectionIds = paramList;

        callback = paramDeviceCallback;
    }
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	void startTransfers()
	{
		NotificationCenter.getInstance().addObserver( this, "transfer.state.change" );
		
		for( TransferEntry entry : entries )
		{
			// Notifications are later matched to entries by this transfer reference.
			entry.transfer = TransferManager.getInstance().getOrCreateTransfer( targetDevice, (MediaItem)entry.item, 16 );
		}
	}

	@Override
	public void handleNotification( String name, Object data, Object sender ) 
	{
		TransferTask transfer = (TransferTask)sender;
		TransferEntry finishedEntry = null;
		
		// state 4: transfer completed, state 5: transfer failed or was cancelled
		int state = transfer.getState();
		if ( ( state == 4 ) || ( state == 5 ) )
		{

		  for ( Iterator iterator = entries.iterator(); iterator.hasNext(); )
		  {
			TransferEntry entry = (TransferEntry)iterator.next();
		    // A transfer outside this batch finds no entry, and its notification is ignored.
		    if ( entry.transfer == transfer )
		    {
		        finishedEntry = entry;
		        break;
		     }
		   }

		   if ( finishedEntry == null )
		      return;

		   pendingCount -= 1;

		   if ( state == 4 )
		   {
		      finishedEntry.done = true;
		      if ( device.mRequestHandler != null )
		      {
		    	TaskParams taskParams = new TaskParams();
		    	ArrayList children = new ArrayList();

		    	children.add( transfer.getSavedItem() );

		    	taskParams.mediaItem = null;
		    	taskParams.callback = null;

		    	taskParams.params.put( "collection_ids", this.collectionIds );
		    	taskParams.params.put( "CollectionChildren", children );

		    	// Each completed item is added to the collections on its own, e.g. three successes
		    	// dispatch three 303 requests.
		    	device.mRequestHandler.dispatch( 303, taskParams );
		      }
		    }
		    else if ( state == 5 )
		    	failureCount += 1;
		  }

		// E.g. with three items where one fails, the count falls from 3 to 0 and failureCount ends
		// at 1, so the callback gets the upload-failed error.
		if ( pendingCount != 0 )
			return;

		if ( callback != null )
		{
	       Exception error = null;
	       if ( failureCount > 0 )
	         error = new Exception( "upload failed or was cancelled" );
	       callback.onComplete( targetDevice, error );
	      }
	      // Stops listening once the batch has been reported.
	      stopTransfers();
	}
	
	void stopTransfers()
	{
		NotificationCenter.getInstance().removeObserver( this, "transfer.state.change" );
	}
}
