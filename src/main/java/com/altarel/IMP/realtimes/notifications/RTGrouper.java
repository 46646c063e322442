/*
 * Decides when to post a local notification promoting a story (a group of media items) and builds
 * that notification. The constructor starts a low-priority worker that waits on lock while
 * recently added items gather in pendingItems, which is persisted as a JSON list of global IDs in
 * a private file. When enough items are pending, the worker starts StoryGenerator. Library change
 * events then feed the generated groups into pendingEntities. handleNotification sends that batch
 * to processNewGroups, or falls back to processExistingGroups. Those paths, the preview-promotion
 * stepper and the lookback check all end in curateGroup, notifyGroup and a notification record,
 * which shouldNotify reads to throttle repeats across restarts.
 */
package com.altarel.IMP.realtimes.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.curation.engine.CurationRunner;
import com.altarel.IMP.curation.strategy.CurationStrategy;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.imagemanager.Image;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.imagemanager.ImageRequestListener;
import com.altarel.IMP.medialibrary.ItemTitleFormatter;
import com.altarel.IMP.medialibrary.MediaContainer;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.medialibrary.MediaLibrarySaveListener;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryResult;
import com.altarel.IMP.medialibrary.MediaRecord;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.suggestedstories.LookbackStories;
import com.altarel.IMP.suggestedstories.PreviewStoryPicker;
import com.altarel.IMP.suggestedstories.PromotionTrigger;
import com.altarel.IMP.suggestedstories.StoryGenerator;
import com.altarel.IMP.ui.application.Home;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.DateFormats;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationListener;
import com.altarel.util.URL;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RTGrouper implements Runnable, NotificationListener
{
	/**
	 * The name of each constant is put into the Home intent as the "Notification_Type" extra. NEW
	 * is used only for a batch that was just generated. EXISTING is used for groups already in the
	 * library, preview candidates and lookback groups.
	 */
	public enum GrouperNotificationType
	{
		EXISTING("Existing_Story"),
		NEW("Story_Ready");

		private String mName;

		GrouperNotificationType(String name)
		{
			mName = name;
		}

		public String getName()
		{
			return mName;
		}
	}

	/**
	 * Record of the last notification, stored whole in AppSettings under "rt_notification_info"
	 * and cast back in the constructor. shouldNotify reads only its timestamp and pid. It is
	 * separate from the pending-items file of the same name.
	 */
	private static class NotificationInfo implements Serializable
	{
		private static final long serialVersionUID = 2;

		/**
		 * Wall-clock milliseconds when a notification was last recorded; shouldNotify measures the
		 * three-day gap from it.
		 */
		private long m_timestamp;
		private long m_itemTimestamp = 0;
		private double m_latitude = 0.0;
		private double m_longitude = 0.0;
		private String m_placename = "";
		private String m_pid = "";

		NotificationInfo()
		{
		}

		protected void setItemTimestamp(long itemTimestamp)
		{
			m_itemTimestamp = itemTimestamp;
		}

		protected void setLongitude(double inLongitude)
		{
			m_longitude = inLongitude;
		}

		protected void setLatitude(double inLatitude)
		{
			m_latitude = inLatitude;
		}

		protected void setPlaceName(String inPlaceName)
		{
			m_placename = inPlaceName;
		}

		protected String getPid()
		{
			return m_pid;
		}

		public void setTimestamp(long inTimeStamp)
		{
			m_timestamp = inTimeStamp;
		}

		/**
		 * A null pid is stored as an empty string, so shouldNotify can call equals on getPid()
		 * without a null check.
		 */
		protected void setPid(String pid)
		{
			m_pid = (pid == null) ? "" : pid;
		}

		public long getTimestamp()
		{
			return m_timestamp;
		}
	}

	private Context context;
	private Thread worker = null;
	/**
	 * Monitor the worker waits on; it guards pendingItems and the file written from it.
	 * addPendingItems calls notify on it to wake the worker.
	 */
	private final Object lock = new Object();
	/**
	 * Keyed by global persistent ID, so adding the same item twice leaves one entry.
	 */
	private HashMap<String, MediaEntity> pendingItems;
	/**
	 * Groups from change events released within two minutes of generationStartTime. Created on
	 * demand in onMediaLibraryChanged and set to null at the end of every processNewGroups call.
	 */
	private ArrayList<MediaEntity> pendingEntities;
	/**
	 * Group with the latest sort date in the most recent batch handled by processNewGroups.
	 */
	private RealTimesGroup newestGroup;
	private NotificationInfo notificationInfo;
	private boolean running;
	/**
	 * Set when StoryGenerator is started; onMediaLibraryChanged uses it to match the groups that
	 * generation produced.
	 */
	private long generationStartTime;
	/**
	 * Absolute deadline in milliseconds. Before it passes, processExistingGroups does nothing
	 * while RTNotificationState is locked.
	 */
	private long oldGroupsDelayTime;
	/**
	 * Sort date of the last trip group that was notified. Trip groups whose sort date is not later
	 * than this are skipped.
	 */
	private long lastTripNotificationTime;

	protected RTGrouper(Context context)
	{
		// Keeps the application context rather than the one passed in, for file, resource and
		// system-service calls made later from the worker and from callbacks.
		this.context = context.getApplicationContext();

		pendingItems = new HashMap<>();
		newestGroup = null;
		// Null when nothing was saved; later code treats null as never notified.
		notificationInfo = (NotificationInfo)AppSettings.get("rt_notification_info", (Object)null);
		oldGroupsDelayTime = AppSettings.getLong("rt_old_groups_processing_delay_time", 0);
		lastTripNotificationTime = AppSettings.getLong("rt_notification_last_trip_notification_timestamp", 0);
		
		// Zero means no deadline is stored yet. Saving the first one keeps later restarts from
		// moving it forward.
		if (oldGroupsDelayTime == 0)
		{
			// three days from now
			this.oldGroupsDelayTime = System.currentTimeMillis() + 259200000L;
			AppSettings.setLong("rt_old_groups_processing_delay_time", this.oldGroupsDelayTime);
		}

		NotificationCenter.getDefault().addObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
		NotificationCenter.getDefault().addObserver(this, "first_preview_story_created");
		NotificationCenter.getDefault().addObserver(this, "didCompleteFirstRun");

		updatePreviewStoryPromotion();
		StoryGenerator.init(context);

		this.worker = new Thread(this, "RTGrouper");
		this.worker.setPriority(Thread.MIN_PRIORITY);
		// running must be true before start(), or run() would skip its loop after loading the
		// pending items.
		this.running = true;
		this.worker.start();
	}

	/**
	 * Updates only the timestamp and leaves the pid untouched. So after an EXISTING, preview or
	 * lookback notification, shouldNotify's pid test still compares against the group recorded by
	 * the NEW path.
	 */
	private void recordNotification(MediaContainer containerReference)
	{
		if (notificationInfo == null)
		{
			notificationInfo = new NotificationInfo();
		}

		notificationInfo.setTimestamp(System.currentTimeMillis());

		AppSettings.set("rt_notification_info", notificationInfo);

		// A searchable container is cast to RealTimesGroup here, the same way
		// onMediaLibraryChanged casts it.
		if (containerReference.isSearchable())
		{
			updateLastTripTimestamp((RealTimesGroup)containerReference);
		}
	}

	private void startGroupGeneration()
	{
		Logger.d("RP-RTNotifications", "buildRTGroup()");

		// Generation needs the app in the foreground plus either 10 or more pending items or a
		// locked notification state. The worker calls this only when the state is unlocked, so
		// there the 10-item threshold decides: 9 items start nothing, 10 do.
		// triggerGroupProcessing can also reach the locked branch.
		if (Home.isInForeground() && ((pendingItems.size() >= 10) || RTNotificationState.isLocked()))
		{
			Logger.d("RP-RTNotifications", "starting group generation");
			generationStartTime = System.currentTimeMillis();
			StoryGenerator.getInstance().start();
		}
	}

	// Marks the preview story promotion as finished.
	public static void resetPreviewStoryPromotion()
	{
		// State 7 is terminal: runPreviewStoryPromotionStep does nothing when the state is 0 or 7
		// or higher.
		AppSettings.setLong("preview.story.promotion.state", 7);
		AppSettings.setLong("preview.story.promotion.state.daysleft", 0);
	}

	// Candidate groups for an "existing story" notification.
	private MediaQueryResult<RealTimesGroup> queryRealTimesGroups()
	{
		MediaQuery query = new MediaQuery(1);

		query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(8), MediaItemGroup.TYPE_MASK, 0));
		query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(524288), MediaEntity.FLAGS, 10));
		query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(1048576), MediaEntity.FLAGS, 10));

		query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(12), MediaItemGroup.GROUP_KIND, 14));
		query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(0), RealTimesGroup.LAST_GROUP_PLAY_DATE_KEY, 1));

		// processExistingGroups iterates this result and ranks the groups by item count.
		return MediaLibrary.getInstance().queryAll(query);
	}

	/**
	 * Bits in the events mask are only ever added here, never cleared. Bit 2 means Home was seen
	 * in the foreground, bit 1 means PromotionTrigger reported a trigger time. Example: a
	 * background call with a trigger time stores 1; a later foreground call makes it 3, and if the
	 * state is still 0 it becomes 1 with one day left.
	 */
	private void updatePreviewStoryPromotion()
	{
		long state = AppSettings.getLong("preview.story.promotion.state", 0);
		long events = AppSettings.getLong("preview.story.promotion.trigger.state", 0);

		// Save events only if something changed.
		long newEvents = events;
		if (Home.isInForeground())
		{
			newEvents |= 2L;
		}
		if (PromotionTrigger.getTriggerTime() >= 0)
		{
			newEvents |= 1L;
		}
		if (newEvents != events)
		{
			AppSettings.setLong("preview.story.promotion.trigger.state", newEvents);
		}

		//Advance the state machine
		boolean promotionTriggered = false;
		if ((newEvents == 3L) && state == 0)
		{
			AppSettings.setLong("preview.story.promotion.state", 1);
			AppSettings.setLong("preview.story.promotion.state.daysleft", 1);
			promotionTriggered = true;
		}

		// Logs the mask and state as they were read, before this call changed them.
		Logger.d("RP-RTNotifications", "onPreviewStoryPromotionTriggerEvent(" + Integer.toHexString((int)events) + ", " + state + ") -> " + promotionTriggered);
	}

	/**
	 * Callers must ensure pendingEntities is non-null. The method empties the batch whether or not
	 * a notification is sent, so each batch is considered once. Items of the processed groups are
	 * removed from pendingItems even when no notification follows.
	 */
	private void processNewGroups()
	{
		if (pendingEntities.isEmpty() || RTNotificationService.isPaused())
		{
			// no need for further processing
		}
		else
		{
			RealTimesGroup latestGroup = null;
			// Ties keep the earlier group. For example, sort dates 2000, 3000, 3000 select the
			// second group.
			long latestSortDateTimeMillis = 0;

			// The double cast reinterprets the list. Every element is then cast to RealTimesGroup,
			// matching how onMediaLibraryChanged admits only searchable entities.
			for (MediaContainer mediaEntity : (ArrayList<MediaContainer>)(ArrayList)pendingEntities)
			{
				long millis = mediaEntity.getSortDate().getTime();
				if (millis > latestSortDateTimeMillis)
				{
					latestSortDateTimeMillis = millis;
					latestGroup = (RealTimesGroup) mediaEntity;
				}
			}

			newestGroup = latestGroup;
			Logger.d("RP-RTNotifications", "new/modified group: " + newestGroup);

			MediaItem pickedItem = null;

			long timeValue = 0;

			// This walks every group in the batch, not just newestGroup, so pickedItem (the
			// pending item with the latest getItemTimestamp) may come from another group.
			for (MediaEntity entity : pendingEntities)
			{
				if (entity instanceof RealTimesGroup)
				{
					RealTimesGroup group = (RealTimesGroup)entity;

					// A skipped trip group leaves its items in pendingItems.
					if (group.isTrip() && (lastTripNotificationTime >= group.getSortDate().getTime()))
					{
						continue;
					}

					Logger.d("RP-RTNotifications", "Group: " + group.getGroupName());

					List<MediaItem> items = group.getItems();
					// The worker and addPendingItems also change pendingItems under lock.
					synchronized (lock)
					{
						for (MediaItem item : items)
						{
							if (pendingItems.containsKey(item.getGlobalPersistentId()))
							{
								pendingItems.remove(item.getGlobalPersistentId());

								long itemTimeValue = getItemTimestamp(item);
								if (itemTimeValue > timeValue)
								{
									timeValue = itemTimeValue;
									pickedItem = item;
								}
							}
						}

						// Rewrites the pending-items file once per group processed.
						saveNotificationState();
					}
				}
			}

			// only groups not yet flagged as notified
			if ((pickedItem != null) && ((newestGroup.getFlags() & 0x100000) == 0) && shouldNotify(newestGroup) && isInHourRange(8, 9))
			{
				// Explicit and trip-enabled groups pass the checks above but never get a NEW
				// notification. The full record stores the picked item's time and the group's pid.
				if ((!newestGroup.isExplicit()) && (!newestGroup.isTripEnabled()))
				{
					curateGroup(newestGroup);
					notifyGroup(newestGroup, GrouperNotificationType.NEW);

					recordNotificationInfo(pickedItem, newestGroup.getPersistentId(), newestGroup);
				}
			}
		}

		pendingEntities = null;
	}

	/**
	 * Locks on this object, not on lock, so it can run beside the worker's loop.
	 */
	private synchronized void processExistingGroups()
	{
		boolean notificationDelayElapsed = (System.currentTimeMillis() >= oldGroupsDelayTime);
		if (notificationDelayElapsed || !RTNotificationState.isLocked())
		{
			RealTimesGroup selectedGroup = null;
			RealTimesGroup bestGroup = null;
			RealTimesGroup bestTripGroup = null;
			RealTimesGroup bestLegacyGroup = null;
			MediaQueryResult<RealTimesGroup> queryResult = queryRealTimesGroups();

			// Ranking order: trip groups first, then groups with flag 0x400, then any group;
			// within a tier the group with more items wins, and ties keep the first. The lower
			// tiers are only filled while nothing better has been found. Example: A (plain, 5
			// items), B (trip, 3), C (plain, 9) selects B, because C is ignored once B exists.
			for (RealTimesGroup group : queryResult)
			{
				int itemCount = group.getItems().size();
				int flags = group.getFlags();

				boolean allowProcessing = true;
				// Trip, explicit and trip-enabled groups no newer than the last trip notification
				// are left out of every tier.
				if ((group.isTrip() || group.isExplicit() || group.isTripEnabled()) && (lastTripNotificationTime >= group.getSortDate().getTime()))
				{
					allowProcessing = false;
				}

				if (allowProcessing)
				{
					if (group.isTrip())
					{
						if ((bestTripGroup == null) || (bestTripGroup.getItems().size() < itemCount))
						{
							bestTripGroup = group;
						}
					}

					if ((bestTripGroup == null) && ((flags & 0x400) != 0))
					{
						if ((bestLegacyGroup == null) || (bestLegacyGroup.getItems().size() < itemCount))
						{
							bestLegacyGroup = group;
						}
					}

					if ((bestTripGroup == null) && (bestLegacyGroup == null))
					{
						if ((bestGroup == null) || (bestGroup.getItems().size() < itemCount))
						{
							bestGroup = group;
						}
					}
				}
			}

			if (bestTripGroup != null)
			{
				selectedGroup = bestTripGroup;
			}
			else if (bestLegacyGroup != null)
			{
				selectedGroup = bestLegacyGroup;
			}
			else
			{
				selectedGroup = bestGroup;
			}

			if (selectedGroup != null)
			{
				if (shouldNotify(selectedGroup))
				{
					if (isInHourRange(8, 9))
					{
						curateGroup(selectedGroup);
						notifyGroup(selectedGroup, GrouperNotificationType.EXISTING);

						// The EXISTING path records only the time, so the stored pid stays as it
						// was.
						recordNotification(selectedGroup);
					}
				}
			}
		}
	}

	/**
	 * Called from loadPendingItems on the worker before its loop, so a failed load leaves running
	 * false and run() returns without waiting. The catch keeps running false even if stop()
	 * throws.
	 */
	private void stopAfterFailure()
	{
		try
		{
			stop();
		}
		catch (Exception e)
		{
			running = false;
		}
	}

	protected void clearPendingItems()
	{
		synchronized (lock)
		{
			pendingItems.clear();
			// Persists the empty list so a restart does not reload the cleared items.
			saveNotificationState();
		}
	}

	@SuppressWarnings("checkstyle:magicnumber")
	public boolean runPreviewStoryPromotionStep()
	{
		// Each call counts the stored days-left down by one. Only at zero does the state advance,
		// capped at 7, and only a real advance below 7 returns true. Example: state 1 with 1 day
		// left on a Wednesday gives state 2 with 5 days.
		int state = (int)AppSettings.getLong("preview.story.promotion.state", 0);

		if (state != 0 && state < 7)
		{
			int daysLeft = (int)AppSettings.getLong("preview.story.promotion.state.daysleft", 0);
			daysLeft = Math.max(daysLeft - 1, 0);
			AppSettings.setLong("preview.story.promotion.state.daysleft", daysLeft);

			if (daysLeft > 0)
			{
				return false;
			}

			state = Math.min(state + 1, 7);

			if (state >= 7)
			{
				return false;
			}

			// The candidate is picked before the new state is saved. The state advances even when
			// no candidate is found and nothing is shown.
			MediaQueryResult query = PreviewStoryPicker.query();
			MediaContainer previewCandidate = new PreviewStoryPicker().pick(query);

			if (state == 2)
			{
				// Step 2 waits for the next Monday that is at least two days away.
				switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK))
				{
					case Calendar.SUNDAY:
						daysLeft = 8;
						break;
					case Calendar.MONDAY:
						daysLeft = 7;
						break;
					case Calendar.TUESDAY:
						daysLeft = 6;
						break;
					case Calendar.WEDNESDAY:
						daysLeft = 5;
						break;
					case Calendar.THURSDAY:
						daysLeft = 4;
						break;
					case Calendar.FRIDAY:
						daysLeft = 3;
						break;
					case Calendar.SATURDAY:
						daysLeft = 2;
						break;
					// DAY_OF_WEEK yields only the seven values above, so the default branch is not
					// reached.
					default:
						throw new IllegalStateException();
				}
			}
			else if (state != 6)
			{
				daysLeft = 7;
			}

			Logger.d("RP-RTNotifications", "previewStoryPromotionStepper(oldState: " + (state - 1) + ") -> (newState: " + state + ", days: " + daysLeft + ")");
			AppSettings.setLong("preview.story.promotion.state", state);
			AppSettings.setLong("preview.story.promotion.state.daysleft", daysLeft);

			if (previewCandidate != null)
			{
				curateGroup(previewCandidate);
				notifyGroup(previewCandidate, GrouperNotificationType.EXISTING);
				recordNotification(previewCandidate);
			}

			return true;
		}

		return false;
	}

	/**
	 * Returns true whether or not a lookback group exists, and uses only the first result.
	 */
	public boolean processLookback()
	{
		MediaQueryResult<RealTimesGroup> queryResult = LookbackStories.queryLookbackGroups();
		if (!queryResult.isEmpty())
		{
			Logger.d("RP-RTNotifications", "processLookbackStories -> OK");

			RealTimesGroup lookbackCandidate = queryResult.get(0);

			if (lookbackCandidate != null)
			{
				curateGroup(lookbackCandidate);
				notifyGroup(lookbackCandidate, GrouperNotificationType.EXISTING);
				recordNotification(lookbackCandidate);
			}
		}

		return true;
	}

	/**
	 * Writes {"items":[ids]} to the private file that loadPendingItems reads. Every caller in this
	 * class holds lock. The boolean returned by writeJsonFile is ignored.
	 */
	protected void saveNotificationState()
	{
		JSONObject data;
		try
		{
			data = new JSONObject();
			JSONArray itemList = new JSONArray();

			for (MediaEntity entity : pendingItems.values())
			{
				itemList.put(entity.getGlobalPersistentId());
			}

			data.put("items", itemList);
		}
		catch (JSONException e)
		{
			// should never fail
			return;
		}

		String fileName = "rt_notification_info";

		context.getFileStreamPath(fileName).delete();

		writeJsonFile(data, fileName, context);
	}

	/**
	 * The interrupt makes lock.wait() throw in the worker. The catch there ignores it, the loop
	 * sees running false and exits.
	 */
	protected void stop()
	{
		NotificationCenter nc = NotificationCenter.getDefault();
		if (nc != null)
		{
			nc.removeObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
			nc.removeObserver(this, "first_preview_story_created");
			nc.removeObserver(this, "didCompleteFirstRun");
		}

		this.running = false;

		if (this.worker != null)
		{
			this.worker.interrupt();
			this.worker = null;
		}
		StoryGenerator.shutdown();
	}

	@Override
	public void handleNotification(String notificationName, Object data, Object sender)
	{
		// the older library posts its own change events under the same name: only the newer one's are read
		if (notificationName == "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE" && data instanceof MediaLibraryNotification)
		{
			onMediaLibraryChanged((MediaLibraryNotification<MediaRecord>)data);
		}
		else if (notificationName == "first_preview_story_created")
		{
			updatePreviewStoryPromotion();
		}
		else if (notificationName == "didCompleteFirstRun")
		{
			updatePreviewStoryPromotion();
		}

		// This runs after any observed event, not just library changes, whenever Home is in the
		// foreground. A non-empty batch goes to processNewGroups; otherwise existing groups are
		// considered.
		if (Home.isInForeground())
		{
			if ((this.pendingEntities != null) && !this.pendingEntities.isEmpty())
			{
				processNewGroups();
			}
			else
			{
				processExistingGroups();
			}
		}
	}

	/**
	 * The lock is held for the whole loop and released only inside wait(). The worker wakes on
	 * addPendingItems' notify or on stop's interrupt, then rechecks whether to start generation.
	 */
	@Override
	public void run()
	{
		loadPendingItems();

		synchronized (lock)
		{
			while (running)
			{
				if (!pendingItems.isEmpty() && !RTNotificationState.isLocked())
				{
					startGroupGeneration();
				}

				try
				{
					lock.wait();
				}
				catch (InterruptedException e)
				{
					// ignore
				}
			}
		}
	}

	/**
	 * An added item becomes a candidate when it is purchased or selectable, matches device mask
	 * 0x8003, has generation bit 8, and has a release date within 120 s of now in either
	 * direction. Searchable entities join pendingEntities if released within 120 s of
	 * generationStartTime: a group released 90 s after the start is added, one at 150 s is not.
	 */
	private void onMediaLibraryChanged(MediaLibraryNotification<MediaRecord> changeNotification)
	{
		// Collects recently added shared items and newly generated groups.
		if (changeNotification.getAddedEntities() != null)
		{
			long currentSystemDate = System.currentTimeMillis();
			List<MediaRecord> addedEntities = changeNotification.getAddedEntities();
			ArrayList<MediaItem> candidates = new ArrayList<>();
			for (MediaRecord entity : addedEntities)
			{
				if (entity instanceof MediaEntity)
				{
					MediaEntity mediaEntity = (MediaEntity)entity;

					if ((mediaEntity.isPurchased()) || (mediaEntity.isSelectable()))
					{
						if ((mediaEntity.getDeviceCode() & 0x8003) != 0)
						{
							long itemTimeDifference = Math.abs(mediaEntity.getReleaseDate().getTime() - currentSystemDate);
							MediaItem item = (MediaItem)mediaEntity;
							if ((item.getGenerationType() & 8) != 0)
							{
								if ((itemTimeDifference <= 120000L) && (!RTNotificationService.isPaused()))
								{
									Logger.d("RP-RTNotifications", "added " + mediaEntity.getDisplayName());
									candidates.add(item);
								}
							}
						}
					}

					if (mediaEntity.isSearchable())
					{
						RealTimesGroup group = (RealTimesGroup)mediaEntity;

						// The list is created even if no group qualifies; handleNotification
						// checks isEmpty before using it.
						if (this.pendingEntities == null)
						{
							this.pendingEntities = new ArrayList<>();
						}

						if (Math.abs((mediaEntity.getReleaseDate().getTime() - this.generationStartTime)) < 120000L)
						{
							Logger.d("RP-RTNotifications", "added group to list");
							this.pendingEntities.add(mediaEntity);
						}
					}
				}
			}
			if (!RTNotificationService.isPaused())
			{
				// Adding candidates wakes the worker, which may start another generation.
				addPendingItems(candidates);
			}
		}
	}

	/**
	 * The save runs asynchronously and notifyGroup does not wait for it. A failure is only logged,
	 * and onSaveFinished runs either way.
	 */
	private void markNotified(final MediaContainer container)
	{
		container.prepareForSave();
		// flag the group as notified
		container.setFlags(container.getFlags() | 0x100000);
		MediaLibrary.getInstance().saveEntity(container, new MediaLibrarySaveListener()
		{
			@Override
			public void mediaLibraryDidSave(MediaLibrary mediaLibrary, Exception error)
			{
				if (error != null)
				{
					Logger.e("RP-RTNotifications", "Could not save FLAG_NOTIFIED for group titled: " + container.getTitle());
				}

				container.onSaveFinished();
			}
		});
	}

	protected void loadPendingItems()
	{
		//load from disk
		String fileName = "rt_notification_info";
		// A missing or unparsable file yields null. If parsing fails partway, the IDs read so far
		// are kept, and the query still runs with the service's notification IDs.
		JSONObject data = readJsonFile(fileName, context);

		//first, make an array of pids, then query, then add as pending
		ArrayList<String> pids = new ArrayList<>();

		if (data != null)
		{
			try
			{
				JSONArray itemList = data.getJSONArray("items");
				for (int i = 0; i < itemList.length(); i++)
				{
					String pid = itemList.getString(i);
					pids.add(pid);
				}
			}
			catch (JSONException e)
			{
				// ignore
			}
		}

		RTNotificationService service = RTNotificationService.getInstance();

		if (service != null)
		{
			try
			{
				// Any exception from the query, or an absent service, stops the grouper through
				// stopAfterFailure.
				MediaQuery itemQuery = MediaQuery.queryByNamesAndIds(pids, service.getNotificationIds(), null);
				MediaQueryResult<MediaItem> items = MediaLibrary.getInstance().queryAll(itemQuery);

				// Replaces the pending set with reloaded items that pass the
				// purchased-or-selectable and generation-bit checks. Unlike onMediaLibraryChanged,
				// no time window applies here.
				pendingItems.clear();

				List<MediaItem> candidates = new ArrayList<>();

				for (MediaItem item : items)
				{
					if (item.isPurchased() || item.isSelectable())
					{
						if ((item.getGenerationType() & 8) != 0)
						{
							candidates.add(item);
						}
					}
				}

				addPendingItems(candidates);
			}
			catch (Exception e)
			{
				stopAfterFailure();
			}
		}
		else
		{
			stopAfterFailure();
		}
	}

	private boolean shouldNotify(MediaContainer group)
	{
		boolean notify = false;

		// When locked and a record exists, only elapsed time counts: the value compared is the
		// current time, and 259200000 ms is 3 × 24 × 3600 × 1000. For example, a notification two
		// days ago returns false. Otherwise the method notifies unless the last recorded pid
		// equals this group's.
		if (RTNotificationState.isLocked() && (notificationInfo != null))
		{
			//determine if enough time has elapsed since our last check
			long lastItemTimestamp = System.currentTimeMillis();

			//compare timestamps. if current timestamp is 3 days different from lastTimestamp, notify.
			notify = ((lastItemTimestamp - notificationInfo.getTimestamp()) >= 259200000L);
			Logger.d("RP-RTNotifications", "time test result = " + notify);
			Logger.d("RP-RTNotifications", "last item = " + new Date(lastItemTimestamp)
					+ ", last notification = " + new Date(notificationInfo.getTimestamp()));
		}
		else
		{
			notify = (notificationInfo == null) || !notificationInfo.getPid().equals(group.getPersistentId());
		}

		return notify;
	}

	private void trackNotificationCreated(MediaContainer notificationGroup)
	{
		EventTracker.getInstance().logEvent("Local", "Notification_creation", EventTracker.describeFlags(notificationGroup.getFlags()));
	}

	/**
	 * Null or empty input changes nothing and does not wake the worker. Calling notify() requires
	 * holding lock, which the synchronized block provides.
	 */
	protected void addPendingItems(List<MediaItem> items)
	{
		if ((items != null) && (!items.isEmpty()))
		{
			synchronized (lock)
			{
				for (MediaItem item : items)
				{
					pendingItems.put(item.getGlobalPersistentId(), item);
				}

				saveNotificationState();
				lock.notify();
			}
		}
	}
	
	/**
	 * An empty group skips curation and returns false. Every caller in this class ignores the
	 * result.
	 */
	private boolean curateGroup(MediaContainer container)
	{
		boolean success = false;

		List<MediaItem> items = container.getItems();
		if (!items.isEmpty())
		{
			CurationRunner curationRunner = new CurationRunner(new CurationStrategy(), null);
			curationRunner.curate(items, true);
			success = curationRunner.wasSuccessful();
		}

		return success;
	}

	/**
	 * Uses the same foreground gate as handleNotification. startGroupGeneration still applies its
	 * own threshold.
	 */
	protected void triggerGroupProcessing()
	{
		if (Home.isInForeground())
		{
			if (!pendingItems.isEmpty())
			{
				startGroupGeneration();
			}
			else
			{
				processExistingGroups();
			}
		}
	}

	/**
	 * Falls back from the last modification date to the release date, then to 0. An item with
	 * neither date never beats the starting value 0 in processNewGroups, so it cannot become
	 * pickedItem.
	 */
	private long getItemTimestamp(MediaItem anItem)
	{
		long timeValue;

		Date lastModDate = anItem.getLastModificationDate();

		if (lastModDate == null)
		{
			lastModDate = anItem.getReleaseDate();
		}

		if (lastModDate != null)
		{
			timeValue = lastModDate.getTime();
		}
		else
		{
			timeValue = 0;
		}

		return timeValue;
	}

	/**
	 * Calendar.HOUR runs 0 to 11, with AM_PM splitting the day. With (8, 9) the result is true
	 * from 08:00 to 20:59: 7:30 AM gives hour 7 and false, 3 PM gives hour 3 and true, 9:15 PM
	 * gives hour 9 and false.
	 */
	private boolean isInHourRange(int fromHour, int toHour)
	{
		int am_pm = Calendar.getInstance().get(Calendar.AM_PM);
		int hour = Calendar.getInstance().get(Calendar.HOUR);

		return ((am_pm == Calendar.AM) && (hour >= fromHour)) || ((am_pm == Calendar.PM) && (hour < toHour));
	}

	/**
	 * Full record written by the NEW path. The item timestamp ends up as getItemTimestamp's value,
	 * because the later set replaces the earlier one.
	 */
	private void recordNotificationInfo(MediaItem anItem, String groupPid, RealTimesGroup notificationGroup)
	{
		if (notificationInfo == null)
		{
			notificationInfo = new NotificationInfo();
		}

		notificationInfo.setTimestamp(System.currentTimeMillis());
		notificationInfo.setItemTimestamp(anItem.getPlayDuration());
		notificationInfo.setLongitude(anItem.getSelectionType());

		notificationInfo.setPlaceName(anItem.getLocationLabel());

		//set item timestamp
		notificationInfo.setItemTimestamp(getItemTimestamp(anItem));

		//set pid
		notificationInfo.setPid(groupPid);

		AppSettings.set("rt_notification_info", notificationInfo);

		updateLastTripTimestamp(notificationGroup);
	}

	/**
	 * Only trip groups move the marker. The value is saved for the next constructor run and also
	 * cached for the skip checks.
	 */
	private void updateLastTripTimestamp(RealTimesGroup notifiedGroup)
	{
		if (notifiedGroup.isTrip())
		{
			long lastTime = notifiedGroup.getSortDate().getTime();
			AppSettings.setLong("rt_notification_last_trip_notification_timestamp", lastTime);
			lastTripNotificationTime = lastTime;
		}
	}

	/**
	 * The group is marked notified before the text is built. The container's release date must be
	 * non-null. The summary depends on age: older than 90 days uses the full date, 30 to 90 days
	 * the day-month form, and newer uses the location if it is non-empty, else the short date.
	 * Example: a release 45 days ago gets the day-month form.
	 */
	@SuppressWarnings("checkstyle:magicnumber")
	private void notifyGroup(final MediaContainer container, final GrouperNotificationType notificationType)
	{
		markNotified(container);
		final Resources res = context.getResources();
		final String pid = container.getPersistentId();
		List<URL> urls = container.getImageUrls(1);
		final URL imageUrl = urls.isEmpty() ? null : urls.get(0);

		String notificationSummary;

		String zwjGiftEmoticon = "\uD83C\uDF81"; //UTF-8 0xF09F8E81

		Date mostReleaseDate = container.getReleaseDate();

		Date aMonthAgo = new Date(System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 30);
		Date threeMonthsAgo = new Date(System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 90);
		String location = ItemTitleFormatter.formatLocation(container, null, this.context);

		final String title = res.getString(R.string.realtimes_notification_new_preview_story_available_title);

		if (mostReleaseDate.before(threeMonthsAgo))
		{
			notificationSummary = zwjGiftEmoticon + res.getString(R.string.realtimes_notification_new_preview_story_summary_date, DateFormats.getInstance().getFullDateFormat().format(mostReleaseDate));
		}
		else if (mostReleaseDate.before(aMonthAgo))
		{
			notificationSummary = zwjGiftEmoticon + res.getString(R.string.realtimes_notification_new_preview_story_summary_date, DateFormats.getInstance().getDayMonthFormat().format(mostReleaseDate));
		}
		else if (location != null && !location.isEmpty())
		{
			notificationSummary = zwjGiftEmoticon + res.getString(R.string.realtimes_notification_new_preview_story_summary_location, location);
		}
		else
		{
			notificationSummary = zwjGiftEmoticon + res.getString(R.string.realtimes_notification_new_preview_story_summary_date, DateFormats.getInstance().getShortFormat().format(mostReleaseDate));
		}

		trackNotificationCreated(container);

		loadImageAndNotify(imageUrl, title, notificationSummary, pid, notificationType);
	}

	/**
	 * The listener ignores throwable and passes on whatever image it receives; showNotification
	 * switches to text style when the image is null.
	 */
	private void loadImageAndNotify(URL imageUrl, final String title, final String notificationSummary, final String pid, final GrouperNotificationType notificationType)
	{
		if (imageUrl != null)
		{
			ImageManager.getInstance().load(imageUrl, 256, 256, 1, null, new ImageRequestListener()
			{
				@Override
				public void imageRequestDidComplete(ImageRequest imageRequest, Image image, Throwable throwable)
				{
					showNotification(image, title, notificationSummary, pid, notificationType);
				}
			});
		}
		else
		{
			showNotification((Image)null, title, notificationSummary, pid, notificationType);
		}
	}

	private void showNotification(Image image, final String title, final String notificationSummary, final String pid, final GrouperNotificationType notificationType)
	{
		NotificationCompat.Builder b = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(title)
				.setContentText(notificationSummary)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);

		// Create intent with video id info
		final Intent intent = new Intent(context, Home.class);
		// Home receives the group's persistent id and the type name through these extras.
		intent.putExtra("videoPersistentId", pid);
		intent.putExtra("Notification_Type", notificationType.getName());
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
		// on each notification.
		final PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		b.setContentIntent(pending);

		NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (image != null)
		{
			b.setLargeIcon(image.getBitmap());

			NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
			style.bigLargeIcon(image.getBitmap());
			style.bigPicture(image.getBitmap());
			style.setBigContentTitle(title);
			style.setSummaryText(notificationSummary);

			b.setStyle(style);
		}
		else
		{
			NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
			style.bigText(notificationSummary);

			b.setStyle(style);
		}

		Logger.d("RP-RTNotifications", "Notification: " + title + "; pid = " + pid);

		// The fixed id 400000 makes each notification replace the previous one.
		mgr.notify(400000, b.build());
	}

	/**
	 * Returns false on any exception; the stream is closed in finally. getBytes() uses the default
	 * charset, the same one readJsonFile's toString() decodes with.
	 */
	private boolean writeJsonFile(JSONObject jsonData, String fileName, Context context)
	{
		boolean success = true;

		try
		{
			OutputStream output = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try
			{
				output.write(jsonData.toString().getBytes());
				output.flush();
			}
			finally
			{
				output.close();
			}
		}
		catch (Exception e)
		{
			success = false;
		}

		return success;
	}

	/**
	 * Returns null for a missing file, a read error or invalid JSON. Reads in 1024-byte chunks
	 * until end of stream.
	 */
	private JSONObject readJsonFile(String fileName, Context context)
	{
		JSONObject result = null;

		try
		{
			FileInputStream input = context.openFileInput(fileName);
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			try
			{
				byte[] buffer = new byte[1024];
				int len;
				while ((len = input.read(buffer)) != -1)
				{
					bas.write(buffer, 0, len);
				}
			}
			finally
			{
				input.close();
			}

			String dataString = bas.toString();

			result = new JSONObject(dataString);
		}
		catch (Exception e)
		{
			// ignore
		}

		return result;
	}
}
