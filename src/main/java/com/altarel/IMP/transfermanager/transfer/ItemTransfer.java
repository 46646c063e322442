package com.altarel.IMP.transfermanager.transfer;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Copies an item between two devices that are not this phone: the item is fetched from its device
 * into the cache, and then sent to the target like an upload.
 */
public class ItemTransfer extends RangedTransfer
{
	private File relay;

	public ItemTransfer()
	{
	}

	public ItemTransfer(Device localDevice, MediaItem sourceItem)
	{
		super(localDevice, sourceItem);
	}

	@Override
	protected File sourceFile() throws Exception
	{
		if (relay != null && relay.exists())
		{
			return relay;
		}
		File file = new File(App.getInstance().getCacheDir(), "relay_" + Math.abs(String.valueOf(mediaItem.getPersistentId()).hashCode()));
		HttpURLConnection c = (HttpURLConnection) new java.net.URL(sourceAddress()).openConnection();
		for (java.util.Map.Entry<String, String> e : requestHeaders().entrySet())
		{
			c.setRequestProperty(e.getKey(), e.getValue());
		}
		if (c.getResponseCode() != 200)
		{
			throw new java.io.IOException("HTTP " + c.getResponseCode());
		}
		try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[65536];
			int n;
			while ((n = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, n);
			}
		}
		relay = file;
		return file;
	}
}
