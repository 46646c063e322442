package unnamed;

import com.altarel.util.NotificationCenter;
import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Follows a batch of uploads through transfer state notifications. It reports once, after every
 * transfer has reached a terminal state.
 */
class UploadTracker implements Observer 
{
	final CloudDevice device;
	
	MediaDevice context;
	
	ArrayList<TransferEntry> entries;	
	List<String> collectionIds;
	
	DeviceCallback callback;
	
	int pendingCount;
	int failureCount;
	
	UploadTracker( CloudDevice paramCloudDevice, MediaDevice paramMediaDevice, ArrayList items, ArrayList paramList, DeviceCallback paramDeviceCallback )
    {
		device = paramCloudDevice; context = paramMediaDevice; 

        entries = new ArrayList();
          for ( Iterator localIterator = items.iterator(); localIterator.hasNext(); )
          {
            MediaLibraryItem localMediaLibraryItem = (MediaLibraryItem)localIterator.next();
            TransferEntry localUploadTracker = new TransferEntry( device, localMediaLibraryItem );
            this.entries.add( localUploadTracker );        

            // pendingCount starts equal to the number of items. Three items need three terminal
            // notifications before the callback runs.
            this.pendingCount += 1;
          }
          collectionIds = paramList;

        callback = paramDeviceCallback;
    }
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	void startTransfers()
	{
		// The observer is registered first, so state changes posted while transfers are created
		// still reach this tracker.
		NotificationCenter.getInstance().addObserver( this, "transfer.state.change" );
		
		for( TransferEntry entry : entries )
		{
			entry.transfer = TransferManager.getInstance().getOrCreateTransfer( context, (MediaItem)entry.item, 16 );
		}
	}

	@Override
	public void handleNotification( String name, Object data, Object sender ) 
	{
		TransferTask localTransferTask = (TransferTask)sender;
		TransferEntry localUploadTracker = null;
		
		// state 4: transfer completed, state 5: transfer failed or was cancelled
		int i = localTransferTask.getState();
		if ( ( i == 4 ) || ( i == 5 ) )
		{
		  // Non-terminal states skip the countdown and fall through to the pendingCount check.

		  for ( Iterator localIterator = entries.iterator(); localIterator.hasNext(); )
		  {
			TransferEntry entry = (TransferEntry)localIterator.next();
		    if ( entry.transfer == localTransferTask )
		    {
		        localUploadTracker = entry;
		        break;
		     }
		   }

		   if ( localUploadTracker == null )
		      return;

		   pendingCount -= 1;

		   // Each completed upload is added to the collections right away, one item per 303
		   // dispatch. The same collection id list goes with every item.
		   if ( i == 4 )
		   {
		      localUploadTracker.done = true;
		      if ( device.mRequestHandler != null )
		      {
		    	TaskParams localTaskParams = new TaskParams();
		    	ArrayList localArrayList = new ArrayList();

		    	localArrayList.add( localTransferTask.getSavedItem() );

		    	localTaskParams.mediaItem = null;
		    	localTaskParams.callback = null;

		    	localTaskParams.params.put( "collection_ids", this.collectionIds );
		    	localTaskParams.params.put( "CollectionChildren", localArrayList );

		    	device.mRequestHandler.dispatch( 303, localTaskParams );
		      }
		    }
		    else if ( i == 5 )
		    	failureCount += 1;
		  }

		// The callback runs once, on the last terminal notification. Any failure turns the whole
		// batch into a single error.
		if ( pendingCount != 0 )
			return;

		if ( callback != null )
		{
	       Exception localException = null;
	       if ( failureCount > 0 )
	         localException = new Exception( "upload failed or was cancelled" );
	       callback.onComplete( context, localException );
	      }
	      // The observer is removed after the final report, so later notifications no longer reach
	      // this tracker.
	      stopTransfers();
	}
	
	void stopTransfers()
	{
		NotificationCenter.getInstance().removeObserver( this, "transfer.state.change" );
	}
}
