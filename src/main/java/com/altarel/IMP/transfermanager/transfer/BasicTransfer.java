package com.altarel.IMP.transfermanager.transfer;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaItem;

/**
 * A download onto this phone from any other device, the cloud among them.
 */
public class BasicTransfer extends NetworkTransfer
{
	public BasicTransfer()
	{
	}

	public BasicTransfer(Device localDevice, MediaItem sourceItem)
	{
		super(localDevice, sourceItem);
	}
}
