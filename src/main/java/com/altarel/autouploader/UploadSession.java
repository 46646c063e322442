/*
 * A single shared connection to the cloud account for auto-upload. The setters load the server,
 * token and account details; refresh() asks the account endpoint for the free space; upload()
 * sends one file in three steps: init, chunked PUTs and commit. Every call goes through request(),
 * which adds the token header, sends an optional body, and turns any status of 400 or more into an
 * IOException carrying the response text. The active flag and the free space are volatile so other
 * threads see their latest values.
 */
package com.altarel.autouploader;

import com.altarel.util.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The auto-upload service's connection to the cloud account (server, user token and its dates,
 * as the app hands them over): it learns the account's free space and sends files with the
 * cloud's upload calls (init, chunks, commit). Not the chunk session of the older transfers
 * (unnamed.UploadSession).
 */
public class UploadSession
{
	private static final String TAG = "RP-AutoUpload";
	/**
	 * Files go up in pieces of at most 1 MiB, so a 2.5 MiB file takes three PUTs.
	 */
	private static final int CHUNK_SIZE = 1024 * 1024;
	/**
	 * One day; needsRefresh turns true once the token expires within this margin.
	 */
	private static final long REFRESH_MARGIN_MS = 24 * 60 * 60 * 1000L;

	private static UploadSession instance;

	private String server;
	private String token;
	private long expiration;
	private long acquisition;
	private String userName;
	private String userId;
	/**
	 * Put into every path as /v1, /v2 and so on.
	 */
	private int cloudApiVersion = 1;
	private volatile boolean active;
	/**
	 * -1 means unknown until a refresh succeeds.
	 */
	private volatile long availableSpace = -1;

	/**
	 * Creates the one instance on first use; synchronized so two threads cannot create two.
	 */
	public static synchronized UploadSession getInstance()
	{
		if (instance == null)
		{
			instance = new UploadSession();
		}
		return instance;
	}

	public void setServer(String server)
	{
		this.server = server;
	}

	public void setToken(String token)
	{
		this.token = token;
	}

	public void setExpiration(long expiration)
	{
		this.expiration = expiration;
	}

	public void setAcquisition(long acquisition)
	{
		this.acquisition = acquisition;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public void setCloudApiVersion(int cloudApiVersion)
	{
		this.cloudApiVersion = cloudApiVersion;
	}

	public String getUserId()
	{
		return userId;
	}

	/** Learns the account's free space (stays -1 while the server cannot be asked). */
	public void prepareSession()
	{
		refresh();
	}

	public void startSession()
	{
		active = true;
	}

	public void stopSession()
	{
		active = false;
	}

	public boolean isActive()
	{
		return active;
	}

	/** Free bytes of the account, -1 while unknown. */
	public long getAvailableSpace()
	{
		return availableSpace;
	}

	public boolean needsRefresh()
	{
		// True while the space is unknown, or while an expiration is set and lies less than a day
		// ahead; an expiration of 0 counts as none. With the expiration 10 hours away, it returns
		// true.
		return availableSpace == -1 || (expiration != 0 && expiration - System.currentTimeMillis() < REFRESH_MARGIN_MS);
	}

	public void refresh()
	{
		try
		{
			JSONObject me = request("GET", server + "/v" + cloudApiVersion + "/me", null, null);
			// Free space is allocated minus used, never below 0; missing fields read as 0, so a
			// reply without them gives 0.
			availableSpace = Math.max(0, me.optLong("allocated_storage") - me.optLong("used_storage"));
		}
		catch (IOException e)
		{
			// Failures are only logged. availableSpace keeps its old value, so it stays -1 if no
			// refresh has ever succeeded.
			Logger.error(TAG, "account refresh failed: " + e.getMessage());
		}
		catch (Exception e)
		{
			Logger.error(TAG, "account refresh failed: " + e);
		}
	}

	private JSONObject request(String method, String address, byte[] body, String type) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
		c.setRequestMethod(method);
		c.setConnectTimeout(15000);
		c.setReadTimeout(60000);
		if (token != null)
		{
			// Without a token, the request goes out with no Authorization header.
			c.setRequestProperty("Authorization", "RPCToken " + token);
		}
		if (body != null)
		{
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			// Fixed-length streaming sends the body's length up front instead of buffering the
			// body again.
			c.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = c.getOutputStream())
			{
				out.write(body);
			}
		}
		int status = c.getResponseCode();
		// Error statuses are read from the error stream, which can be null; the text is then
		// empty.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		if (in != null)
		{
			byte[] b = new byte[8192];
			int n;
			while ((n = in.read(b)) > 0)
			{
				data.write(b, 0, n);
			}
			in.close();
		}
		String text = new String(data.toByteArray(), StandardCharsets.UTF_8);
		if (status >= 400)
		{
			throw new IOException("HTTP " + status + " " + text);
		}
		// An empty body yields an empty object so callers can use the opt getters; text that is
		// not JSON throws.
		return text.isEmpty() ? new JSONObject() : new JSONObject(text);
	}

	/**
	 * Sends one file and returns the id of the new cloud item. The account's free space goes down
	 * by the file's size.
	 */
	public String upload(UploadItem item, Uploader uploader) throws Exception
	{
		// All three steps share this base path.
		String base = server + "/v" + cloudApiVersion + "/media_files";
		JSONObject init = new JSONObject();
		init.put("file_name", item.getFile().getName());
		init.put("file_size", item.getSize());
		init.put("media_type", item.getType() == 1 ? "video" : "photo");
		// The item's global persistent id goes along as its source id.
		init.put("source_id", item.getId());
		JSONObject opened = request("POST", base + "/init", init.toString().getBytes(StandardCharsets.UTF_8), "application/json");
		// getString throws when the init reply has no upload_url, so the upload stops before any
		// bytes are sent.
		String uploadUrl = opened.getString("upload_url");
		long sent = 0;
		try (RandomAccessFile file = new RandomAccessFile(item.getFile(), "r"))
		{
			long size = file.length();
			while (sent < size)
			{
				// Checked before each chunk, so a stop takes effect within one chunk.
				if (uploader != null && uploader.isStopping())
				{
					throw new IOException("stopped");
				}
				// The last chunk is just the remainder; for a 2.5 MiB file it is 524288 bytes,
				// after two full chunks.
				byte[] chunk = new byte[(int) Math.min(CHUNK_SIZE, size - sent)];
				file.seek(sent);
				file.readFully(chunk);
				JSONObject status = request("PUT", uploadUrl, chunk, "application/octet-stream");
				// The server's received count sets where the next chunk starts, so a chunk taken
				// only in part is resent from that offset; without the count, the offset moves on
				// by the chunk's length.
				sent = status.optLong("received", sent + chunk.length);
			}
		}
		JSONObject commit = new JSONObject();
		commit.put("upload_id", opened.optString("upload_id"));
		JSONObject media = request("POST", base + "/commit", commit.toString().getBytes(StandardCharsets.UTF_8), "application/json");
		// Only a known amount is lowered, by the file's size and never below 0; -1 stays -1 until
		// a refresh.
		if (availableSpace >= 0)
		{
			availableSpace = Math.max(0, availableSpace - item.getSize());
		}
		// optString returns an empty string when the commit reply has no id.
		return media.optString("id");
	}
}
