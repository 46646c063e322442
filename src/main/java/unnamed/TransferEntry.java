/*
 * Pairs a library item with its transfer; UploadTracker fills in the transfer and sets done when
 * the transfer completes.
 */
package unnamed;

class TransferEntry
{
	final CloudDevice device;
	
	MediaLibraryItem item;
	TransferTask transfer;
	
	boolean done;
	
	TransferEntry( CloudDevice paramCloudDevice, MediaLibraryItem paramMediaLibraryItem )
    {
        device = paramCloudDevice; item = paramMediaLibraryItem; 
    }

}
