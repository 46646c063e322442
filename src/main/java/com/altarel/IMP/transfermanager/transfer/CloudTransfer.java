package com.altarel.IMP.transfermanager.transfer;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaItem;

/**
 * Sends an item from this phone to a device of type 0x10 (a remote computer).
 */
public class CloudTransfer extends RangedTransfer
{
	public CloudTransfer()
	{
	}

	public CloudTransfer(Device localDevice, MediaItem sourceItem)
	{
		super(localDevice, sourceItem);
	}
}
