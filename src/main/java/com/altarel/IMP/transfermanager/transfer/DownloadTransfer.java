package com.altarel.IMP.transfermanager.transfer;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaItem;

/**
 * Sends an item from this phone to the cloud as it is (the cloud "downloads" the original). A
 * companion item (the other half of a pair, such as a photo's motion clip) is kept with it.
 */
public class DownloadTransfer extends RangedTransfer
{
	protected MediaItem companionItem;

	public DownloadTransfer(MediaItem item)
	{
		this.mediaItem = item;
	}

	public DownloadTransfer(Device localDevice, MediaItem sourceItem, MediaItem companionItem)
	{
		super(localDevice, sourceItem);
		this.companionItem = companionItem;
	}

	public MediaItem getCompanionItem()
	{
		return companionItem;
	}
}
