package com.altarel.IMP.transfermanager.transfer;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaItem;

/**
 * Sends an item from this phone to a device of type 4 (a computer on the local network).
 */
public class UploadTransfer extends RangedTransfer
{
	public UploadTransfer()
	{
	}

	public UploadTransfer(Device localDevice, MediaItem sourceItem)
	{
		super(localDevice, sourceItem);
	}
}
