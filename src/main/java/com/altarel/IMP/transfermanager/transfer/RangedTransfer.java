/*
 * Replaces NetworkTransfer's begin and deletePartial, so the inherited start, pause, resume and
 * cancel paths drive an upload instead of a download. The upload state lives in fields that
 * survive between runs: remoteUrl and extra hold the server's upload address and id, rangeSource
 * holds the bytes the server confirmed, and rangeLength holds the file size. begin runs perform on
 * a TransferRequest. Its onComplete and onError act only while that request is still the current
 * request task, so a request halted by pause or cancel neither finishes nor fails the transfer.
 * ItemTransfer overrides sourceFile to upload a cached relay copy.
 */
package com.altarel.IMP.transfermanager.transfer;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.CloudEnvironment;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.Logger;
import com.altarel.util.RateLimiter;
import com.altarel.util.URL;

import lib.base.common.transfers.TransferRequest;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * A transfer that sends an item's file from this phone to another device in ranges: an init
 * request opens an upload (its address is kept as remoteUrl), the file goes in chunks from
 * rangeSource on, and a commit makes the item. After a pause or a restart the upload asks the
 * server how much it has and continues from there. A cancel drops the open upload, so no item is
 * made.
 */
public abstract class RangedTransfer extends NetworkTransfer
{
	/**
	 * Offset of the next chunk. It is set from the server's received count, and reset to 0 by a
	 * fresh init or by deletePartial.
	 */
	protected long rangeSource;
	protected long rangeLength;
	/**
	 * Each chunk's size is acquired from this limiter before its PUT.
	 */
	private final RateLimiter rateLimiter = new RateLimiter(0);

	protected RangedTransfer()
	{
	}

	protected RangedTransfer(Device localDevice, MediaItem sourceItem)
	{
		super(localDevice, sourceItem);
	}

	@Override
	public RateLimiter getRateLimiter()
	{
		// Non-null here, so NetworkTransfer.pauseNow also pauses this limiter.
		return rateLimiter;
	}

	/** The partial of an upload is the open upload on the server: it is dropped. */
	@Override
	protected void deletePartial()
	{
		// Clearing remoteUrl makes the next perform open a new upload with init instead of
		// querying the old one. Nothing is sent to the server here.
		remoteUrl = null;
		extra = null;
		rangeSource = 0;
		bytesTransferred = 0;
	}

	/** The file that is sent. */
	protected File sourceFile() throws Exception
	{
		URL asset = mediaItem.getAssetUrl();
		// Uses the asset URL when the item has one, otherwise its main URL; only the path is
		// taken, as a local file.
		return new File((asset != null ? asset : mediaItem.getUrl()).getPath());
	}

	/** The server the item goes to: the cloud service, or the target device's own address. */
	protected String serverAddress()
	{
		// Resolves the device lazily from its name, as NetworkTransfer.begin does.
		if (localDevice == null && localDeviceName != null)
		{
			localDevice = DeviceManager.getInstance().getDevice(localDeviceName);
		}
		// The 8 bit of localDeviceType, or a device that cannot be found, selects the cloud
		// server.
		if ((localDeviceType & 8) != 0 || localDevice == null)
		{
			return CloudEnvironment.getInstance().getServerUrl();
		}
		return localDevice.getShareUrlValue();
	}

	private static String readAll(HttpURLConnection c) throws java.io.IOException
	{
		int status = c.getResponseCode();
		// Error bodies come from the error stream, because HttpURLConnection.getInputStream throws
		// for statuses of 400 and above.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// getErrorStream may return null when there is no body; the body then stays empty.
		if (in != null)
		{
			byte[] b = new byte[8192];
			int n;
			while ((n = in.read(b)) > 0)
			{
				out.write(b, 0, n);
			}
			in.close();
		}
		String body = new String(out.toByteArray(), StandardCharsets.UTF_8);
		// The body is read first so the server's message ends up in the exception text, for
		// example "HTTP 413: ...".
		if (status >= 400)
		{
			throw new UploadRefusedException(status, body);
		}
		return body;
	}

	/** The server refused a request of the upload (for example 413 when over the storage quota). */
	public static class UploadRefusedException extends java.io.IOException
	{
		public final int status;

		public UploadRefusedException(int status, String body)
		{
			super("HTTP " + status + ": " + body);
			this.status = status;
		}
	}

	private JSONObject send(TransferRequest r, String method, String address, byte[] body, String type) throws Exception
	{
		HashMap<String, String> headers = requestHeaders();
		if (type != null)
		{
			headers.put("Content-Type", type);
		}
		onRequest(method, new URL(address), headers);
		HttpURLConnection c = r.open(method, address, headers);
		if (body != null)
		{
			c.setDoOutput(true);
			c.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = c.getOutputStream())
			{
				out.write(body);
			}
		}
		String text = readAll(c);
		// An empty reply becomes an empty JSONObject, so the callers' optLong and optString fall
		// back to their defaults.
		return text.isEmpty() ? new JSONObject() : new JSONObject(text);
	}

	protected void begin()
	{
		TransferRequest request = new TransferRequest("upload")
		{
			private JSONObject committed;

			@Override
			protected void perform() throws Exception
			{
				File file = sourceFile();
				// The file size is read on every run, so the total follows the file as it is now.
				rangeLength = file.length();
				totalBytes = rangeLength;
				monitor.setTotalBytes(rangeLength);
				String server = serverAddress();
				// A null remoteUrl means no upload is open, either on the first run or after
				// deletePartial.
				if (remoteUrl == null)
				{
					JSONObject init = new JSONObject();
					init.put("file_name", mediaItem.getFileName() != null ? mediaItem.getFileName() : file.getName());
					init.put("file_size", rangeLength);
					init.put("media_type", mediaItem.isVideo() ? "video" : "photo");
					JSONObject answer = send(this, "POST", server + "/v1/media_files/init", init.toString().getBytes(StandardCharsets.UTF_8), "application/json");
					remoteUrl = new URL(answer.getString("upload_url"));
					// The upload id is kept in extra for the commit; it is null when the answer
					// has none.
					extra = answer.optString("upload_id", null);
					rangeSource = 0;
				}
				else
				{
					JSONObject status = send(this, "GET", remoteUrl.toString(), null, null);
					// The server's received count is the resume point, or 0 when it reports none.
					rangeSource = status.optLong("received", 0);
				}
				updateChunkSize();
				try (RandomAccessFile in = new RandomAccessFile(file, "r"))
				{
					while (!isCancelled() && rangeSource < rangeLength)
					{
						// Only the last chunk can be shorter: with a chunkSize of 1,000,000 and a
						// 2,500,000-byte file, the chunks are 1,000,000, 1,000,000 and 500,000
						// bytes.
						int size = (int) Math.min(chunkSize, rangeLength - rangeSource);
						byte[] chunk = new byte[size];
						// Seeks each time, so if the server acknowledges fewer bytes than were
						// sent, the missing bytes are read and sent again.
						in.seek(rangeSource);
						in.readFully(chunk);
						rateLimiter.acquire(size);
						// A cancel noticed after the limiter stops before one more PUT.
						if (isCancelled())
						{
							return;
						}
						JSONObject status = send(this, "PUT", remoteUrl.toString(), chunk, "application/octet-stream");
						// The server's count takes priority; without it, the offset advances by
						// the chunk size.
						rangeSource = status.optLong("received", rangeSource + size);
						bytesTransferred = rangeSource;
						// An empty file counts as fully sent.
						progressOffset = rangeLength > 0 ? (float) rangeSource / rangeLength : 1f;
						monitor.update(bytesTransferred);
						notifyProgress();
					}
				}
				// A cancel during the loop skips the commit, so no item is made.
				if (isCancelled())
				{
					return;
				}
				JSONObject commit = new JSONObject();
				commit.put("upload_id", extra);
				committed = send(this, "POST", server + "/v1/media_files/commit", commit.toString().getBytes(StandardCharsets.UTF_8), "application/json");
			}

			@Override
			protected void onComplete()
			{
				if (getRequestTask() != this)
				{
					return;
				}
				setRequestTask(null);
				// The id from the commit answer names both the destination URL and the new item.
				String id = committed.optString("id");
				destinationUrl = new URL(serverAddress() + "/v1/media_files/" + id);
				itemSize = (int) rangeLength;
				setResponse(committed.toString());
				MediaItem item = createItem(id);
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
				Logger.error("RP-Transfer", "upload failed: " + e);
				// A 413 refusal fails with reason 3, and every other error fails with reason 2.
				failWithReason(e instanceof UploadRefusedException && ((UploadRefusedException) e).status == 413 ? 3 : 2);
			}
		};
		// Set before start, so the callbacks' identity check sees this request as the current one.
		setRequestTask(request);
		request.start();
	}
}
