package com.altarel.IMP.transfermanager.transfer;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaItem;

/**
 * A download onto this phone from a device of type 0x10 (a remote computer).
 */
public class RemoteTransfer extends NetworkTransfer
{
	public RemoteTransfer()
	{
	}

	public RemoteTransfer(Device localDevice, MediaItem sourceItem)
	{
		super(localDevice, sourceItem);
	}
}
