package unnamed;

import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background thread that waits on provider.lock for category keys queued in provider.categoryIds.
 * For each key it fetches the channel and hands the parsed items to the media library. It ends
 * once shutdown() has set stopped.
 */
class WebVideoReconciler extends Thread
{
	final WebVideoDevice provider;

	/** Remembers the time of the last fetch for each channel ID. */
	private Map<String, Long> lastFetchTimes;

	/** Set if shutdown() has been called on this object. */
	private boolean stopped = false;
	

	public WebVideoReconciler(WebVideoDevice provider)
	{
		super();
		this.provider = provider;
		setName("Web Videos reconciliation thread");		
		lastFetchTimes = new HashMap<String, Long>();
		stopped = false;
	}


	/**
	 * Creates a new library item by parsing a JSONObject containing the item information.
	 * 
	 * @param obj
	 *            The object that should be parsed for new item's properties.
	 * @param sticky
	 *            The category key of the channel the item belongs to.
	 * @param offset
	 *            The position of the item counted from the end of the channel list.
	 * @return A <code>MediaItem</code> object containing the parsed values, or <code>null</code> if the JSONObject
	 *         could not be parsed to a valid item.
	 */
	private MediaItem parseItem(JSONObject obj, String sticky, int offset)
	{
		// Any missing required field turns the whole item into null. Required fields are id,
		// title, created_at, a non-null width or height that is present, and host_url. A failed
		// item is skipped by updateChannel() without failing the rest of the channel.
		MediaItem result = null;
		try
		{
			result = new MediaItem();

			String id = obj.getString("id");
			String title = obj.getString("title");
			String host = !obj.isNull("host_id") ? obj.getString("host_id") : null;
			String hostUrl = obj.optString("host_url");
			String thumb = !obj.isNull("thumbnail_url") ? obj.getString("thumbnail_url") : null;
			String play = buildItemSource(obj);
			String created = obj.getString("created_at");
			boolean isBookmark = sticky.equals("__BOOKMARKED") ? true : false;

			result.setSource("webvideos");
			result.setLocalFileOrigin(4);
			result.setTitle(title);
			if (host != null)
				result.setPersistentId("webv://" + host + "/" + sticky + "/" + id);
			else
				// No host ID available.
				result.setPersistentId("webv://" + sticky + "/" + id);
			result.setHostUrl(hostUrl);
			result.setAssetUrl(new URL(play));

			if (thumb != null)
				result.setArtworkUrl(new URL(thumb));

			result.setMediaType(8192);

			Date reinsertionDate = WebVideoDevice.parseDate(provider, created);
			if (sticky.equals("__DAILY_VIDEOS"))
			{
				String published = obj.getString("published_on");
				Date publishingDate = WebVideoDevice.parseDate(provider, published);

				// Use the creation date as the release date.
				result.setReleaseDate(reinsertionDate);

				// Derive the insertion date and last modification date from the published date and the video index.
				if (publishingDate != null)
					publishingDate = new Date(publishingDate.getTime() + (offset + 1) * 1000);

				// offset counts from the end of the array. With three items, the first gets the
				// published time plus 3 s and the last plus 1 s, so no two items share a
				// timestamp. A published_on that cannot be parsed leaves both dates null.
				result.setLibraryInsertionDate(publishingDate);
				result.setLastModificationDate(publishingDate);
			}
			else
			{
				// Set the insertion date and last modification date from the created_at field for other items.
				result.setLibraryInsertionDate(reinsertionDate);
				result.setLastModificationDate(reinsertionDate);
			}

			// Now set width and height (check for NULLs!). In case we don't have any of them, we don't set any.
			int width = !obj.isNull("width") ? obj.getInt("width") : 0;
			int height = !obj.isNull("height") ? obj.getInt("height") : 0;
			// Missing dimensions count as 0. Both must be positive, or neither is set.
			if ((width > 0) && (height > 0))
			{
				result.setVideoWidth(width);
				result.setVideoHeight(height);
			}

			int flags;
			if (isBookmark)
				flags = 1;
			else
				flags = 0;
			result.setFlags(flags);
		}
		catch (Exception e)
		{
			// The exception is swallowed here, so one bad entry never aborts the channel.
			AppLog.warning("RP-WebVideoDevice", "Parsing of JSON object: " + obj + " failed!", e);
			result = null;
		}

		return result;
	}

	/**
	 * Builds the item (play URL) source for the item described by the specified JSON object.
	 * 
	 * @param obj
	 *            The JSON object whose play URL should be built.
	 * @return A string representing the item source URL.
	 * @throws JSONException
	 *             If a required value is missing.
	 */
	private String buildItemSource(JSONObject obj) throws JSONException
	{
		String result = null;
		if (obj.has("play_url"))
		{
			// Build the play URL from the values of play_url and host_url.
			String play = UrlEncoder.encode(obj.getString("play_url"));
			String host = UrlEncoder.encode(obj.getString("host_url"));
			URL url = new URL("webv", "real", -1, "/", "play_url", play, "host_url", host);
			result = url.getSpec();
		}
		else
		{
			result = obj.getString("host_url");
		}

		return result;
	}

	/**
	 * Gets the latest videos from a channel specified by the first parameter.
	 * 
	 * @param channel
	 *            A <code>String</code> containing the channel for which new videos have to be fetched.
	 * @param sticky
	 *            A <code>String</code> containing the category key of the channel we are loading.
	 * @throws JSONException
	 *             If deserialization has failed.
	 * @throws EmptyDataException
	 *             If the channel returned no items.
	 * @throws IOException
	 *             If the request failed.
	 */
	private void reconcileChannel(String channel, String sticky) throws JSONException, EmptyDataException, IOException
	{
		String jsonString = null;
		
		try
		{
			// Aborting the request through cancel() surfaces here as a SocketException. It is
			// logged and leaves jsonString null. Other IOExceptions propagate to reconcile(),
			// which retries once.
			jsonString = provider.scraper.fetch(channel);			
		}
		catch (SocketException se)
		{
			AppLog.info("RP-WebVideoDevice", "Canceled web videos request because the app was closed.");
		}
		
		// After shutdown neither the library nor the fetch time is touched.
		if (!stopped)
		{
			if (jsonString != null)
				updateChannel(jsonString, channel, sticky);

			// The time is recorded even when fetch() returned null. A channel that answered with
			// an error status is therefore not fetched again until its throttle interval has
			// passed.
			lastFetchTimes.put(channel, System.currentTimeMillis());
		}
	}

	/**
	 * Parses the retrieved items and updates the channel's group in the media library.
	 * 
	 * @param jsonString
	 *            The JSON array with the channel's items.
	 * @param channel
	 *            The channel the items were fetched from.
	 * @param sticky
	 *            The category key of the channel.
	 * @throws JSONException
	 *             If deserialization has failed.
	 * @throws EmptyDataException
	 *             If there is no data for the channel.
	 */
	private void updateChannel(String jsonString, String channel, String sticky) throws JSONException,
			EmptyDataException
	{
		// This throws before reconcileChannel() records the fetch time, so an empty channel is
		// retried on its next request.
		if (jsonString == null || jsonString.equals(""))
		{
			// No results for this channel, it may not have any videos available.
			throw new EmptyDataException();
		}

		String groupId = "webvideos" + channel;
		JSONArray json = new JSONArray(jsonString);
		ArrayList<MediaItem> newItems = new ArrayList<MediaItem>();
		int len = json.length();
		for (int i = 0; i < len; ++i)
		{
			JSONObject jobj = json.getJSONObject(i);
			MediaItem item = parseItem(jobj, sticky, len - i - 1);

			if (item != null)
			{
				item.getGroupNameList().add(groupId);
				newItems.add(item);
			}
		}

		// Bookmarks may be empty, so removing the last bookmark still reaches updateGroup(). Other
		// channels with no usable items throw instead and leave the library group as it was.
		if (!"__BOOKMARKED".equals(sticky) && (newItems == null || newItems.size() == 0))
			throw new EmptyDataException();

		MediaItemGroup group = new MediaItemGroup();
		group.setName(sticky);
		group.setSource("webvideos");
		group.setPersistentId(groupId);

		// the library open now (Home opens a new one each time it starts)
		MediaLibrary.getInstance().updateGroup("webvideos", newItems, group);
	}

	/**
	 * Reconciles category with given key.
	 * 
	 * @param key
	 *            Category identification key.
	 * @param ignoreThrottling
	 *            Set if this reconcile call should ignore network request throttling.
	 */
	private void reconcile(String key, boolean ignoreThrottling)
	{
		// Keys without a channel title are ignored.
		String channel = provider.categoryTitles.get(key);
		if (channel == null)
			return;

		boolean shouldReconcile = true;
		if (!ignoreThrottling)
		{
			// Fetch times are looked up by channel, while the interval is chosen by category key.
			Long time = lastFetchTimes.get(channel);
			if (time != null)
			{
				long refreshTime = time;
				long currTime = System.currentTimeMillis();

				// Bookmarks are refetched after 5 seconds, other channels after an hour.
				if (key.equals("__BOOKMARKED"))
					shouldReconcile = (currTime - refreshTime) > 5000L;
				else
					shouldReconcile = (currTime - refreshTime) > 3600000L;
			}
		}

		if (shouldReconcile)
		{
			try
			{
				// Any exception gets exactly one immediate retry. A second failure is only logged,
				// and the next queued request for this key tries again.
				reconcileChannel(channel, key);
			}
			catch (Exception firstEx)
			{
				try
				{
					// Retry
					reconcileChannel(channel, key);
				}
				catch (Exception secondEx)
				{
					if (stopped)
						AppLog.info("RP-WebVideoDevice",
								"Canceled getting the data from channel " + channel + " because app was stopped");
					else
						AppLog.warning("RP-WebVideoDevice", "Could not get the data for channel " + channel, secondEx);
				}
			}
		}
	}


	/**
	 * Stops the <code>WebVideoReconciler</code> thread.
	 */
	public void shutdown()
	{
		// The flag is set and waiters are notified under the same lock run() waits on, so a thread
		// blocked in wait() wakes and returns.
		synchronized (provider.lock)
		{
			stopped = true;
			provider.lock.notifyAll();
		}
	}

	@Override
	public void run()
	{
		HashSet<String> keys = null;
		boolean ignoreThrottling = false;

		while (true)
		{
			synchronized (provider.lock)
			{
				// Check if we have been asked to stop.
				if (stopped)
					return;

				// The queue is copied and cleared while the lock is held. Keys added during the
				// network work that follows are picked up on the next pass.
				if (provider.categoryIds != null && !provider.categoryIds.isEmpty())
				{
					// Get out the keys of the categories that need reconciliation.
					keys = new HashSet<String>(provider.categoryIds);

					// Also get the throttling flag.
					ignoreThrottling = provider.bookmarksOnly;

					// bookmarksOnly is read once per batch, so it applies to every key taken in
					// this pass.
					provider.categoryIds.clear();
				}
				else
				{
					// wait() releases the lock while idle. An interrupt only ends the wait, and
					// the loop then checks the queue again.
					try
					{
						keys = null;

						// No reconciliation work. Wait.
						provider.lock.wait();
					}
					catch (InterruptedException e)
					{
						// Ignore the exception.
					}

					// Check if we have been asked to stop.
					if (stopped)
						return;
				}
			}

			// keys is null after a wake-up, which sends the loop back to look at the queue first.
			if (keys != null)
			{
				// Try to update all the categories.
				for (String key : keys)
				{
					// Check if stopped.
					if (!stopped)
					{
						// Stop is checked between channels, so at most the channel in progress
						// finishes after shutdown().
						reconcile(key, ignoreThrottling);
					}
					else
					{
						return;
					}
				}
			}
		}
	}

}
