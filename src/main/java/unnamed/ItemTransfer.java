package unnamed;

import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.VirtualMediaItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The <code>ItemTransfer</code> class implements operations that share items to Facebook.
 */
public class ItemTransfer
{

	/** The provider that hosts the current item transfer. */
	FacebookDevice device;


	/**
	 * Creates a new <code>ItemTransfer</code> object.
	 * 
	 * @param device
	 *            The device that owns this <code>ItemTransfer</code> object.
	 */
	public ItemTransfer(FacebookDevice device)
	{
		this.device = device;
	}

	/**
	 * Determines the type of the first argument and returns a rank for it.
	 * 
	 * @param source
	 *            A <code>MediaDevice</code> representing the source device.
	 * @return 1 to 4 by the first matching type bit group (3, 4, 0x10, 8), or 0 if none matches.
	 */
	private int getSourceKind(MediaDevice source)
	{
		// Lower ranks are preferred, and the first matching bit wins: a type of 0x14 ranks 2, not
		// 3. 0 means the device is not usable.
		int result;
		if ((source.getType() & 3) != 0)
			result = 1;
		else if ((source.getType() & 4) != 0)
			result = 2;
		else if ((source.getType() & 0x10) != 0)
			result = 3;
		else if ((source.getType() & 8) != 0)
			result = 4;
		else
			result = 0;
		return result;
	}

	/**
	 * Picks the item that is most likely to correctly hold playback information. One item may be provided directly,
	 * or the item may be a virtual item, of which the item with the lowest source rank will be selected.
	 * 
	 * @param source
	 *            The <code>MediaItem</code> to base the decision on.
	 * @return The <code>MediaItem</code> that is the best match to carry playback attributes.
	 */
	private MediaItem pickPlayableItem(MediaItem source)
	{
		MediaItem result = null;

		if (source instanceof VirtualMediaItem)
		{
			MediaItem winnerItem = null;
			Integer winnerSource = null;
			List<MediaItem> mitems = ((VirtualMediaItem) source).resolveOrientationFromFile();
			for (MediaItem item : mitems)
			{
				MediaDevice device = item.getMediaDevice();
				int kind = getSourceKind(device);
				// Keeps the lowest non-zero rank. On a tie the earlier item stays, and the result
				// is null when no item has a ranked device.
				if (kind != 0 && (winnerSource == null || kind < winnerSource))
				{
					winnerSource = kind;
					winnerItem = item;
				}
			}

			result = winnerItem;
		}
		else
		{
			// Single item.
			result = source;
		}

		return result;
	}

	/**
	 * Release resources and linked listeners associated with this <code>ItemTransfer</code>.
	 */
	public void release()
	{
	}

	/**
	 * Provides observers with the means to initiate the sharing of a file represented by the media item.
	 * 
	 * @param file
	 *            The <code>URL</code> to be shared.
	 * @param source
	 *            A <code>String</code> passed as the first argument of the post request.
	 * @param properties
	 *            A <code>HashMap<String, Object></code> containing an entity's attributes.
	 * @param callback
	 *            The <code>DeviceOperationCallback</code> to call when transfer completes or an error occurs.
	 */
	public void sendWithGroup(URL file, String source, HashMap<String, Object> properties, DeviceOperationCallback callback)
	{
		String body = null;
		if (properties != null && !properties.isEmpty())
		{
			// With no properties the post body stays null. Otherwise it is
			// GroupIndex/GroupCount, for example 2/5.
			body = properties.get("GroupIndex") + "/" + properties.get("GroupCount");
		}

		try
		{
			String url = file.toString();
			// A missing login is reported at once through the callback. Later errors arrive
			// through the forwarding wrapper.
			FacebookManager.getInstance().postLinkDetailed(source, "", body, "", url, new ErrorForwardingCallback(this, callback));
		}
		catch (LoginRequiredException e)
		{
			// Indicate there was an error.
			callback.onComplete(device, e);
		}
	}

	/**
	 * Posts a link to a file.
	 * 
	 * @param file
	 *            The <code>URL</code> to be posted.
	 * @param source
	 *            A <code>String</code> passed as the first argument of the post request.
	 * @param callback
	 *            A <code>DeviceOperationCallback</code> that listens for transfer completion or detects errors.
	 */
	public void sendToRemote(URL file, String source, DeviceOperationCallback callback)
	{
		try
		{
			String url = file.toString();
			// As in sendWithGroup(), a missing login is reported synchronously with this device as
			// the source.
			FacebookManager.getInstance().postLink(source, url, new ErrorForwardingCallback2(this, callback));
		}
		catch (LoginRequiredException e)
		{
			// Indicate there was an error.
			callback.onComplete(device, e);
		}
	}

	/**
	 * Provides observers with the means to initiate the sharing of a file represented by the media item.
	 * 
	 * @param item
	 *            The <code>MediaItem</code> to transfer.
	 * @param properties
	 *            A <code>HashMap<String, Object></code> containing an entity's attributes.
	 * @param callback
	 *            The <code>DeviceOperationCallback</code> to call when transfer completes or an error occurs.
	 */
	public void copyItemFile(MediaItem item, HashMap<String, Object> properties, DeviceOperationCallback callback)
	{
		// Select the best possible item source, if at least one is available.
		item = pickPlayableItem(item);

		// The same bits as rank 1 in getSourceKind(). Any other item fails at once without
		// touching the network.
		if (item == null || (item.getDeviceKind() & 3) == 0)
		{
			// Only local device items are supported.
			callback.onComplete(device, new UnsupportedOperationException("Currently only supports local device items"));
			return;
		}

		// Get the current file path.
		URL url = item.getAssetUrl();
		// Only assets stored as local files can be uploaded.
		if (!url.isFile())
		{
			callback.onComplete(device, new UnsupportedOperationException("Cannot find the specified file"));
			return;
		}
		
		// Get the file.
		File file = url.toFile();
		try
		{
			// Any exception raised while starting the upload goes to the callback instead of to
			// the caller.
			FacebookManager.getInstance().uploadVideo(file, new SuccessOnlyCallback(this, callback));
		}
		catch (Exception e)
		{
			callback.onComplete(device, e);
		}
	}
}
