package com.altarel.IMP.transfermanager.transfer;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.device.cloud.HttpClientBase;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import lib.base.common.transfers.TransferRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A transfer that brings an item from another device onto this phone: an HTTP GET of the item's
 * address into a file of the app's Downloads folder, continued with a Range request from
 * rangeStart after a pause or a restart. When it ends the file becomes a new item of the local
 * device; a cancel deletes the partial file. RangedTransfer sends the other way on the same
 * start, pause, resume and cancel, with its own begin and deletePartial.
 */
public abstract class NetworkTransfer extends Transfer
{
	protected long rangeStart;
	protected long rangeEnd;

	protected NetworkTransfer()
	{
	}

	protected NetworkTransfer(Device localDevice, MediaItem sourceItem)
	{
		super(localDevice, sourceItem);
	}

	/**
	 * The seconds still to go at the current speed (what the transfer views show as the time
	 * remaining), 0 while the speed is unknown.
	 */
	@Override
	public int getKind()
	{
		float speed = monitor.getSpeed();
		return speed > 0 ? (int) Math.ceil((totalBytes - bytesTransferred) / speed) : 0;
	}

	@Override
	public void start()
	{
		super.start();
		begin();
	}

	@Override
	public void resumeTransfer()
	{
		boolean running = hasRequestTask();
		super.resumeTransfer();
		if (!running)
		{
			begin();
		}
	}

	@Override
	public void pauseNow()
	{
		halt();
		if (getRateLimiter() != null)
		{
			getRateLimiter().pause();
		}
		super.pauseNow();
	}

	@Override
	public void cancelTransfer()
	{
		halt();
		super.cancelTransfer();
		deletePartial();
	}

	@Override
	public void stop(int reason)
	{
		halt();
		super.stop(reason);
		deletePartial();
	}

	protected void halt()
	{
		TransferRequest request = getRequestTask();
		setRequestTask(null);
		if (request != null)
		{
			request.cancel();
		}
	}

	protected void deletePartial()
	{
		File file = fileUrl != null ? new File(fileUrl.getPath()) : null;
		if (file != null && file.exists() && state != 4)
		{
			file.delete();
		}
		rangeStart = 0;
		bytesTransferred = 0;
	}

	protected File targetFile()
	{
		if (fileUrl == null)
		{
			File dir = new File(App.getInstance().getFilesDir(), "Downloads");
			dir.mkdirs();
			String name = trimFileName(buildFileName(requestType), 0);
			File file = new File(dir, name);
			for (int i = 1; file.exists(); i++)
			{
				file = new File(dir, i + "_" + name);
			}
			fileUrl = new URL(file);
		}
		return new File(fileUrl.getPath());
	}

	protected String sourceAddress() throws Exception
	{
		URL url = sourceUrl != null ? sourceUrl : mediaItem.getUrl();
		Device source = DeviceManager.getInstance().getDevice(mediaItem.getDeviceId());
		if (sourceUrl == null && "cloud".equals(url.getScheme()) && source instanceof CloudDevice)
		{
			// a cloud item's address names the item, not its file: its device resolves the file's
			// download address first
			final Object[] answer = new Object[2];
			final CountDownLatch resolved = new CountDownLatch(1);
			((CloudDevice) source).resolvePlaybackUrl(mediaItem, 0, true, (device, data, fromCache, type, err) -> {
				answer[0] = data != null ? data.get(MediaItem.PROPERTY_URL) : null;
				answer[1] = err;
				resolved.countDown();
			});
			resolved.await(60, TimeUnit.SECONDS);
			if (answer[0] == null)
			{
				throw answer[1] instanceof Exception ? (Exception) answer[1] : new java.io.IOException("no download address");
			}
			sourceUrl = (URL) answer[0];
			url = sourceUrl;
		}
		return url.toString();
	}

	protected HashMap<String, String> requestHeaders()
	{
		HashMap<String, String> headers = new HashMap<String, String>();
		String token = HttpClientBase.getRpcToken();
		if (token != null)
		{
			headers.put("Authorization", token);
		}
		return headers;
	}

	protected void begin()
	{
		if (localDevice == null && localDeviceName != null)
		{
			localDevice = DeviceManager.getInstance().getDevice(localDeviceName);
		}
		final File file = targetFile();
		TransferRequest request = new TransferRequest("download")
		{
			@Override
			protected void perform() throws Exception
			{
				HashMap<String, String> headers = requestHeaders();
				if (rangeStart > 0 && file.length() == rangeStart)
				{
					headers.put("Range", "bytes=" + rangeStart + "-");
				}
				else
				{
					rangeStart = 0;
				}
				String address = sourceAddress();
				onRequest("download", new URL(address), headers);
				HttpURLConnection c = open("GET", address, headers);
				int status = c.getResponseCode();
				if (status != 200 && status != 206)
				{
					throw new java.io.IOException("HTTP " + status);
				}
				boolean append = status == 206;
				if (!append)
				{
					rangeStart = 0;
				}
				long length = c.getContentLengthLong();
				rangeEnd = length < 0 ? mediaItem.getFileSize() : rangeStart + length;
				totalBytes = rangeEnd;
				monitor.setTotalBytes(totalBytes);
				byte[] buffer = new byte[65536];
				try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(file, append))
				{
					int n;
					while (!isCancelled() && (n = in.read(buffer)) > 0)
					{
						out.write(buffer, 0, n);
						rangeStart += n;
						bytesTransferred = rangeStart;
						progressOffset = totalBytes > 0 ? (float) rangeStart / totalBytes : 0f;
						monitor.update(bytesTransferred);
						notifyProgress();
					}
				}
			}

			@Override
			protected void onComplete()
			{
				if (getRequestTask() != this)
				{
					return;
				}
				setRequestTask(null);
				destinationUrl = fileUrl;
				itemSize = (int) file.length();
				MediaItem item = createItem(file.getName());
				item.setFileSize(file.length());
				finishAndSave(item, null);
			}

			@Override
			protected void onError(Exception e)
			{
				if (getRequestTask() != this)
				{
					return;
				}
				setRequestTask(null);
				Logger.error("RP-Transfer", "download failed: " + e);
				failWithReason(2);
			}
		};
		setRequestTask(request);
		request.start();
	}
}
