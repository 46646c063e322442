package com.altarel.IMP.transfermanager.transfer;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaItem;

/**
 * A download onto this phone from a device of type 4 (a computer on the local network).
 */
public class LocalTransfer extends NetworkTransfer
{
	public LocalTransfer()
	{
	}

	public LocalTransfer(Device localDevice, MediaItem sourceItem)
	{
		super(localDevice, sourceItem);
	}
}
