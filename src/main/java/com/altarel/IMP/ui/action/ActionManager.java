/*
 * Carries out user actions on media entities: transfers and transcodes, deletes and removals,
 * renames, sharing to the cloud, collections, story copies, casting or on-screen presentation,
 * marking as watched, and printing. Most actions start from a Selection, which one of the select
 * or filter methods narrows before each kept entity is handed to its Device. Results come back
 * through ActionResultListener with an int type code and the added, skipped, failed and error
 * lists. The delete, remove and rename paths count pending device completions and report only once
 * the last one arrives. Sharing runs processSelectionForCloud, then processPendingEdits, which may
 * present one editor per kind and re-enter itself, and ends in confirmAndShare.
 */
package com.altarel.IMP.ui.action;

import android.os.AsyncTask;
import android.widget.Toast;

import base.app.core.tracking.events.items.ItemTracker;
import base.app.core.tracking.events.uploads.ItemUploadTracker;
import unnamed.TransferManager;

import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.activity.gallery.MediaPresentationInfo;
import com.altarel.IMP.activity.photocollageeditor.PhotoCollage;
import com.altarel.IMP.activity.photocollageeditor.PhotoCollageController;
import com.altarel.IMP.activity.stickeredphotoeditor.EditorModel;
import com.altarel.IMP.activity.stickeredphotoeditor.ShareViewController;
import com.altarel.IMP.activity.video.VideoQuality;
import com.altarel.IMP.chromecast.ChromecastManager;
import com.altarel.IMP.chromecast.UncastableItemException;
import com.altarel.IMP.chromecast.presentation.RegularChromeErrorPresenter;
import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.configuration.BasicConfiguration;
import com.altarel.IMP.configuration.SimpleConfiguration;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.DeviceManager2;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.device.local.LocalDevice;
import com.altarel.IMP.emojimatics.EmojimaticController;
import com.altarel.IMP.emojimatics.EmojimaticSource;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.Album;
import com.altarel.IMP.medialibrary.EditableMediaItem;
import com.altarel.IMP.medialibrary.MediaContainer;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibrarySaveListener;
import com.altarel.IMP.medialibrary.MediaRecord;
import com.altarel.IMP.medialibrary.Notification;
import com.altarel.IMP.medialibrary.PropertyKey;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.application.MessageBar;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.AvatarPlaceholders;
import com.altarel.IMP.ui.viewcontroller.MediaItemDownloadViewController;
import com.altarel.IMP.ui.viewcontroller.PrintViewController;
import com.altarel.IMP.ui.viewcontroller.StoryLoader;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.details.EntityDetails;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseDialog;
import com.altarel.RealPlayerCloud.R;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.FeatureFlags;
import com.altarel.util.IMPUtil;
import com.altarel.util.NetworkManager;
import com.altarel.util.PrintHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActionManager
{
	/**
	 * Created by getInstance on first call, with no locking around the null check.
	 */
	private static ActionManager instance;

	/**
	 * Sends the item to the device DeviceManager returns for 8, cast to CloudDevice, through
	 * transferEntity. No listener is passed, so the outcome is not reported to anyone.
	 */
	private static void queueItemToCloud(MediaItem item)
	{
		CloudDevice cloudDevice = (CloudDevice)DeviceManager.getInstance().getDevice(8);

		ActionManager.getInstance().transferEntity(item, cloudDevice, null);
	}

	/**
	 * A signed-in user queues the upload at once. Otherwise the current controller is cast to Home
	 * and runWhenReady defers the same upload, with 2 as its condition argument.
	 */
	private static void uploadItemOnMainThread(MediaItem item)
	{
		if (UIUtils.isUserSignedIn())
		{
			queueItemToCloud(item);
		}
		else
		{
			((Home)App.getInstance().getCurrentController()).runWhenReady(new Runnable()
			{
				@Override
				public void run()
				{
					queueItemToCloud(item);
				}
			}, 2);
		}
	}

	// Construction

	private ActionManager()
	{
		// singleton
	}

	// Public methods

	public static ActionManager getInstance()
	{
		// The first call creates the instance and every later call returns that same object.
		if (instance == null)
			instance = new ActionManager();

		return instance;
	}

	/**
	 * An entity with no device gives false, so isEntityPlayable is only asked when a device
	 * exists.
	 */
	public boolean isOnDevice(MediaEntity entity)
	{
		Device device = entity.getDevice();

		return ((device != null) && (device.isEntityPlayable(entity)));
	}

	public void cancelTransfers()
	{
		TransferManager.getInstance().cancelAll();
	}

	/**
	 * True only for an EditableMediaItem bound for a CloudDevice when both its local and remote
	 * copies exist. The remote copy's quality must also rank below what the upload settings would
	 * make from the local copy. If either copy is missing, the answer is false.
	 */
	public boolean isUploadQualityLower(MediaEntity item, Device device)
	{
		if (!(device instanceof CloudDevice))
			return false;

		if (!(item instanceof EditableMediaItem))
			return false;

		EditableMediaItem emi = (EditableMediaItem)item;
		MediaItem remoteItem = emi.getRemoteItem();
		MediaItem localItem = emi.getLocalItem();

		if ((remoteItem != null) && (localItem != null))
		{
			VideoQuality remoteQuality = VideoQuality.fromMediaItem(remoteItem);
			VideoQuality uploadQuality = VideoQuality.getUploadQualityFromSettings(localItem);

			if (remoteQuality.compareTo(uploadQuality) < 0)
				return true;
		}

		return false;
	}

	/**
	 * Transfers are matched by comparing each transfer's local device name with the device's name,
	 * not by object identity. A non-item entity, or an item with no transfers, gives false.
	 */
	public boolean isTransferredTo(MediaEntity entity, Device device)
	{
		if (entity instanceof MediaItem)
		{
			MediaItem item = (MediaItem)entity;
			List<Transfer> transfers = TransferManager.getInstance().getTransfers(item);
			String deviceName = device.getName();

			for (Transfer transfer : transfers)
			{
				if (transfer.getLocalDeviceName().equals(deviceName))
					return true;
			}
		}

		return false;
	}

	public boolean isShareable(MediaEntity entity)
	{
		if (entity.isHidden())
			return false;

		// A deletable entity on a device of type 8 passes here, before the device-code mask test
		// below can reject it.
		if ((entity.getDevice() != null) && (entity.getDevice().getType() == 8) && (entity.isDeletable()))
			return true;

		// An entity whose device code has none of the bits in 0x820b set is not shareable.
		if ((entity.getDeviceCode() & 0x820b) == 0)
			return false;

		// only groups that represent facebook remote albums are not allowed
		//
		if (entity instanceof MediaItemGroup)
		{
			// check for stories
			if (entity instanceof RealTimesGroup)
				return true;

			// Groups other than stories are rejected when their device id equals this fixed id.
			// Items with that id still pass.
			if ("FacebookDevice".equals(entity.getDeviceId()))
				return false;
		}

		return true;
	}

	/**
	 * A MediaItem is decided by isItemOnDevices. A group passes when at least one listed device
	 * supports it, since the results are OR-ed. Any other entity gives false.
	 */
	public boolean canSaveToDevices(MediaEntity item, List<Device> devices)
	{
		// in case the selection is a media item
		//
		if (item instanceof MediaItem)
		{
			return isItemOnDevices((MediaItem)item, devices);
		}

		boolean sync = false;
		if (item instanceof MediaItemGroup)
		{
			for (Device d : devices)
				sync |= d.supportsGroup((MediaItemGroup)item);
		}

		return sync;
	}

	/**
	 * A playable entity returns false at once. A container is cast to EditableMediaItem and
	 * qualifies as soon as one child's device reports that child downloadable, so an empty
	 * container gives false.
	 */
	public boolean canTransferEntity(MediaEntity entity)
	{
		if (entity.isPlayable())
			return false;

		if (entity.isContainer())
		{
			EditableMediaItem item = (EditableMediaItem)entity;
			List<MediaItem> items = item.getContainedItems();

			for (MediaItem child : items)
			{
				// the container can be transferred as soon as one of its items can
				//
				if (child.getDevice().isEntityDownloadable(child))
					return true;
			}

			return false;
		}

		return entity.getDevice().isEntityDownloadable(entity);
	}

	/**
	 * Only a MediaItem that has no transfer yet under this device's name, and that the device can
	 * stream, can be transferred to it.
	 */
	public boolean canTransferToDevice(MediaEntity entity, Device device)
	{
		if (entity instanceof MediaItem)
		{
			MediaItem item = (MediaItem)entity;

			return (!isTransferredTo(entity, device) && (device.isItemStreamable(item)));
		}

		return false;
	}

	/**
	 * The requested quality is first capped at the local copy's quality. An upgrade is needed only
	 * if the capped quality still ranks above the remote copy. Example: a request above the local
	 * quality is lowered to the local quality, so the answer becomes "local ranks above remote".
	 */
	public boolean needsQualityUpgrade(MediaEntity entity, VideoQuality quality)
	{
		if (entity instanceof MediaItem)
		{
			MediaItem item = (MediaItem)entity;

			if (!(item instanceof EditableMediaItem))
				return false;

			EditableMediaItem editableItem = (EditableMediaItem)item;

			if ((editableItem.getLocalItem() == null) || (editableItem.getRemoteItem() == null))
				return false;

			// limit desired quality to what can be produced locally
			//
			quality = VideoQuality.chooseLowerQuality(quality, VideoQuality.fromMediaItem(editableItem.getLocalItem()));

			// An UNKNOWN result after capping gives false, even if the remote copy's quality is
			// known.
			if (quality == VideoQuality.UNKNOWN)
				return false;

			if (quality.compareTo(VideoQuality.fromMediaItem(editableItem.getRemoteItem())) > 0)
				return true;
		}

		return false;
	}

	public void transferEntity(MediaEntity entity, Device device, ActionResultListener listener)
	{
		Selection selection = new Selection(entity);

		transferSelection(selection, device, listener);
	}

	/**
	 * The kept items are registered with GroupTransferRegistry under the device name and
	 * downloaded between beginBatch and endBatch. An exception from one item is collected in
	 * errors and does not stop the others. The listener gets type 4 with the device name as its
	 * tag.
	 */
	public void transferSelection(Selection selection, Device device, ActionResultListener listener)
	{
		Set<MediaEntity> filtered = selectEntitiesForDevice(selection, device);

		List<MediaEntity> result = new ArrayList<MediaEntity>();

		result.addAll(filtered);

		List<MediaRecord> added = new ArrayList<MediaRecord>();
		List<MediaRecord> skipped = new ArrayList<MediaRecord>();
		List<MediaRecord> failed = new ArrayList<MediaRecord>();
		List<Exception> errors = new ArrayList<Exception>();

		GroupTransferRegistry.getInstance().register(filtered, device.getName());

		TransferManager.getInstance().beginBatch();

		for (MediaEntity entry : filtered)
		{
			try
			{
				// selectEntitiesForDevice keeps only MediaItems, so this cast holds for every kept
				// entry.
				device.download((MediaItem)entry);
			}
			catch (Exception ex)
			{
				errors.add(ex);
			}
		}

		TransferManager.getInstance().endBatch();

		if (listener != null)
			listener.onActionResult(this, 4, device.getName(), added, skipped, failed, errors);
	}

	/**
	 * Same flow as transferSelection, but each item goes through queueTransfer and there is no
	 * beginBatch/endBatch pair around the loop.
	 */
	public void queueTransferSelection(Selection selection, Device device, ActionResultListener listener)
	{
		Set<MediaEntity> filtered = selectEntitiesForDevice(selection, device);

		List<MediaEntity> result = new ArrayList<MediaEntity>();

		result.addAll(filtered);

		List<MediaRecord> added = new ArrayList<MediaRecord>();
		List<MediaRecord> skipped = new ArrayList<MediaRecord>();
		List<MediaRecord> failed = new ArrayList<MediaRecord>();
		List<Exception> errors = new ArrayList<Exception>();

		GroupTransferRegistry.getInstance().register(filtered, device.getName());

		for (MediaEntity entry : filtered)
		{
			try
			{
				device.queueTransfer((MediaItem)entry);
			}
			catch (Exception ex)
			{
				errors.add(ex);
			}
		}

		if (listener != null)
			listener.onActionResult(this, 4, device.getName(), added, skipped, failed, errors);
	}

	public void transcodeEntity(MediaEntity entity, Device device, HelixVideoTranscoder.Profile profile, ActionResultListener listener)
	{
		Selection selection = new Selection(entity);

		transcodeSelection(selection, device, profile, listener);
	}

	/**
	 * Same flow as transferSelection, but each item goes through startTransfer with the given
	 * transcoder profile and there is no batch pair.
	 */
	public void transcodeSelection(Selection selection, Device device, HelixVideoTranscoder.Profile profile, ActionResultListener listener)
	{
		Set<MediaEntity> filtered = selectEntitiesForDevice(selection, device);

		List<MediaEntity> result = new ArrayList<MediaEntity>();

		result.addAll(filtered);

		List<MediaRecord> added = new ArrayList<MediaRecord>();
		List<MediaRecord> skipped = new ArrayList<MediaRecord>();
		List<MediaRecord> failed = new ArrayList<MediaRecord>();
		List<Exception> errors = new ArrayList<Exception>();

		GroupTransferRegistry.getInstance().register(filtered, device.getName());

		for (MediaEntity entry : filtered)
		{
			try
			{
				device.startTransfer((MediaItem)entry, profile);
			}
			catch (Exception ex)
			{
				errors.add(ex);
			}
		}

		if (listener != null)
			listener.onActionResult(this, 4, device.getName(), added, skipped, failed, errors);
	}

	/**
	 * The registry entry also records the tag. The result is reported as type 12 with the tag, not
	 * the device name, as its second argument.
	 */
	public void transferSelectionToTag(Selection selection, Device device, String tag, ActionResultListener listener)
	{
		Set<MediaEntity> filtered = selectEntitiesForDevice(selection, device);

		List<MediaEntity> result = new ArrayList<MediaEntity>();

		result.addAll(filtered);

		List<MediaRecord> added = new ArrayList<MediaRecord>();
		List<MediaRecord> skipped = new ArrayList<MediaRecord>();
		List<MediaRecord> failed = new ArrayList<MediaRecord>();
		List<Exception> errors = new ArrayList<Exception>();

		GroupTransferRegistry.getInstance().register(filtered, device.getName(), tag);

		for (MediaEntity entry : filtered)
		{
			try
			{
				device.download((MediaItem)entry);
			}
			catch (Exception ex)
			{
				errors.add(ex);
			}
		}

		if (listener != null)
			listener.onActionResult(this, 12, tag, added, skipped, failed, errors);
	}

	public void cancelTransfersTo(MediaItem item, Device device)
	{
		List<Transfer> transfers = TransferManager.getInstance().getTransfers(item);

		for (Transfer transfer : transfers)
		{
			// This compares the transfer's device by identity, whereas isTransferredTo compares
			// device names.
			if (transfer.getLocalDevice() == device)
				transfer.cancel();
		}
	}

	/**
	 * Both branches end in castStory, which loads and then presents the story. A draft whose theme
	 * has no positive composition handle first sorts its items into purchased and selectable sets.
	 */
	public void finalizeStory(RealTimesGroup story)
	{
		if (story.isDraft())
		{
			if (story.getOrCreateTheme().getCompositionHandle() <= 0L)
			{
				Set<MediaItem> purchased = new HashSet<MediaItem>();
				Set<MediaItem> items = new HashSet<MediaItem>();

				for (MediaItem item : story.getMediaItems())
				{
					if (item.isPurchased())
						purchased.add(item);
					else if (item.isSelectable())
						items.add(item);
				}
			}

			castStory(story);
		}
		else
		{
			castStory(story);
		}
	}

	public Set<MediaEntity> selectEntities(Selection selection)
	{
		return selectEntitiesExcludingTag(selection, null);
	}

	/**
	 * Keeps entities that pass isAvailableOffline. When a tag is given, a MediaItem that already
	 * carries it is dropped; other entity kinds are never dropped by tag. addToCollection passes
	 * the album id here, so items already tagged with it are left out.
	 */
	public Set<MediaEntity> selectEntitiesExcludingTag(Selection selection, String tag)
	{
		Set<MediaEntity> filtered = new HashSet<MediaEntity>();

		for (MediaEntity item : selection.getItems())
		{
			if (isAvailableOffline(item))
			{
				if (tag != null)
				{
					if (item instanceof MediaItem)
					{
						if (((MediaItem)item).getTags().contains(tag))
							continue;
					}
				}

				filtered.add(item);
			}
		}

		return filtered;
	}

	/**
	 * Keeps each entity that canSaveToDevices accepts for the whole device list.
	 */
	public Set<MediaEntity> selectEntitiesForDevices(Selection selection, List<Device> devices)
	{
		Set<MediaEntity> filtered = new HashSet<MediaEntity>();

		for (MediaEntity item : selection.getItems())
		{
			if (canSaveToDevices(item, devices))
				filtered.add(item);
		}

		return filtered;
	}

	/**
	 * Keeps MediaItems that can be transferred to the device, or whose local copy would upgrade
	 * the remote copy's quality.
	 */
	public Set<MediaEntity> selectEntitiesForDevice(Selection selection, Device device)
	{
		Set<MediaEntity> filtered = new HashSet<MediaEntity>();

		for (MediaEntity item : selection.getItems())
		{
			if (!(item instanceof MediaItem))
				continue;

			final MediaItem localItem = ((MediaItem)item).getLocalItem();

			// Asking needsQualityUpgrade at the local copy's own quality reduces its check to
			// "local ranks above remote", because the cap inside it changes nothing.
			if ((canTransferToDevice(item, device)) || ((localItem != null) && (needsQualityUpgrade(item, VideoQuality.fromMediaItem(localItem)))))
				filtered.add(item);
		}

		return filtered;
	}

	/**
	 * Returns a new Selection and leaves the given one unchanged.
	 */
	public Selection filterShareable(Selection selection)
	{
		Selection shareable = new Selection();

		for (MediaEntity entity : selection.getItems())
		{
			if (isShareable(entity))
				shareable.add(entity);
		}

		return shareable;
	}

	public boolean hasPendingTransfers()
	{
		return TransferManager.getInstance().hasPending();
	}

	/**
	 * Frees the video codec for playback: the running transcoding upload goes on as a plain
	 * upload.
	 */
	public void cancelTranscoding()
	{
		TransferManager.getInstance().resumeSpecialTransfer();
	}

	/**
	 * External items pass first. Next, any transfer of the item with flag 0x10 set makes it
	 * unavailable. After that, locked items pass and others depend on whether the device for 8
	 * supports them.
	 */
	public boolean isAvailableOffline(MediaEntity item)
	{
		if ((item instanceof MediaItem) && (IMPUtil.isExternalItem((MediaItem)item)))
			return true;

		Device cloudDevice = DeviceManager.getInstance().getDevice(8);

		for (Transfer transfer : TransferManager.getInstance().getTransfers(item))
		{
			if ((transfer.getFlags() & 0x10) != 0)
				return false;
		}

		return (item.isLocked() ? true : cloudDevice.supportsEntity(item));
	}

	/**
	 * Does nothing but show a not-connected error when there is no network; the listener is not
	 * called in that case. The filtered selection is sorted into deferred items (nonzero default
	 * distance), groups that need an editor before sharing, containers, and entities ready to
	 * share (onDevice).
	 */
	final void processSelectionForCloud(Selection selection, ActionResultListener listener)
	{
		if (NetworkManager.getInstance().isConnected())
		{
			Set<MediaEntity> onDevice = new HashSet<MediaEntity>();
			List deferred = new ArrayList();

			List groups = new ArrayList();
			List premiumGroups = new ArrayList();
			List containers = new ArrayList();

			boolean hasPremiumGroups = false;

			// Filter out hidden and non-shareable records
			selection = filterShareable(selection);

			for (MediaEntity item : selection.getItems())
			{
				if (item.getDefaultDistance() != 0.0)
				{
					deferred.add(item);
				}
				else
				{
					if (item.isSearchable())
					{
						// Searchable entities are assumed to be RealTimesGroup. A story with a
						// media item for device code 0x800b is shared through that item; otherwise
						// it waits in groups for the story loader.
						RealTimesGroup group = (RealTimesGroup)item;

						containers.add(group);

						if (group.isPremium())
						{
							premiumGroups.add(group);

							hasPremiumGroups = true;
						}

						MediaItem localItem = group.queryMediaItemForDevice(0x800b);

						if (localItem != null)
							onDevice.add(localItem);
						else
							groups.add(group);
					}
					else if ((item.isRenamable()) || (item.isArchived()) || (item.isSyncable()))
					{
						// Renamable, archived or syncable entities are cast to MediaContainer.
						// They go through an editor in processPendingEdits.
						MediaContainer editableItem = (MediaContainer)item;

						containers.add(editableItem);

						groups.add(editableItem);
					}
					else
					{
						onDevice.add(item);
					}
				}
			}

			// When nothing is ready to share and no premium story exists, the listener gets type 0
			// with the deferred items in its failed list.
			if ((hasPremiumGroups) || (!groups.isEmpty()) || (!onDevice.isEmpty()))
			{
				if (hasPremiumGroups)
				{
					// The dialog callback uses a copy of the filtered selection. Processing
					// continues only when the dialog returns 1; any other code ends the action
					// without telling the listener.
					Selection avoidReentrancy = new Selection(selection);

					AppConfiguration.getInstance().presentDialog(new ViewController.PresentationCompletionHandler()
					{
						@Override
						public void viewControllerDidFinishPresentation(ViewController controller, int returnCode)
						{
							if (returnCode == 1)
							{
								processPendingEdits(avoidReentrancy, groups, containers, onDevice, deferred, listener);
							}
						}
					});
				}
				else
				{
					processPendingEdits(selection, groups, containers, onDevice, deferred, listener);
				}
			}
			else
			{
				if (listener != null)
					listener.onActionResult(this, 0, null, new ArrayList<MediaRecord>(), new ArrayList<MediaRecord>(), deferred, new ArrayList<Exception>());
			}
		}
		else
		{
			AlertPresenter.showError(
					R.string.cloud_no_conn,
					R.string.generic_not_connected_error,
					R.string.ok,
					null);
		}
	}

	public void presentEntity(MediaEntity item, boolean isResume)
	{
		presentEntityWithContext(item, null, null, null, isResume, -1);
	}

	public void presentEntityWithContext(MediaEntity item, List<MediaEntity> dataSource, ShareEvent socialContext, MediaItemGroup groupContext, boolean isResume, int originPage)
	{
		presentEntityFull(item, dataSource, socialContext, groupContext, true, isResume, originPage, null);
	}

	/**
	 * A story is cast through finalizeStory when a cast session is connected, and the method
	 * returns. Otherwise it is presented from the start, with isResume forced false and
	 * groupContext unused. Entities that are neither stories nor items are ignored.
	 */
	public void presentEntityFull(MediaEntity item, List<MediaEntity> dataSource, ShareEvent socialContext, MediaItemGroup groupContext, boolean isAutoStart, boolean isResume, int originPage, ViewController.PresentationCompletionHandler completionHandler)
	{
		if (item instanceof RealTimesGroup)
		{
			if (FeatureFlags.castingEnabled && ChromecastManager.getInstance().isConnected())
			{
				finalizeStory((RealTimesGroup)item);

				return;
			}

			// stories should always start from the beginning
			//
			MediaPresentationInfo info = MediaPresentationInfo.getPresentationInfoForEntities(item, null);

			info.setSocialContext(socialContext);
			info.setIsAutoStartMode(isAutoStart);
			info.setIsResume(false);
			info.setOriginPage(originPage);

			ActionManager.getInstance().startPresentation(info, false, completionHandler);
		}
		else if (item instanceof MediaItem)
		{
			MediaItem mediaItem = ((MediaItem)item);

			MediaPresentationInfo info = MediaPresentationInfo.getPresentationInfoForEntities(item, dataSource);

			info.setSocialContext(socialContext);
			info.setGroupContext(groupContext);
			info.setIsResume(isResume);
			info.setIsAutoStartMode(isAutoStart);

			if (FeatureFlags.castingEnabled && ChromecastManager.getInstance().isConnected())
			{
				try
				{
					// The cast is started before the presentation. When it throws, no presentation
					// opens and handleUncastableItem lets the user choose what to do.
					ChromecastManager.getInstance().cast(mediaItem.getCastUrl(true, -1), isResume, false);

					ActionManager.getInstance().startPresentation(info, false, completionHandler);
				}
				catch (UncastableItemException ex)
				{
					handleUncastableItem(mediaItem, isResume, ex.getReason());
				}
			}
			else
			{
				ActionManager.getInstance().startPresentation(info, false, completionHandler);
			}
		}
	}

	/**
	 * Only MediaItem notifications are presented. isAutoPlay becomes the resume flag, and
	 * auto-start is on unless the notification's property type is 2.
	 */
	public void presentNotification(Notification notification, boolean isAutoPlay, ViewController.PresentationCompletionHandler completionHandler)
	{
		MediaEntity item = notification.getMediaEntity();

		if (item instanceof MediaItem)
		{
			MediaItem mediaItem = ((MediaItem)item);

			MediaPresentationInfo info = MediaPresentationInfo.getPresentationInfoForEntities(item, null);

			info.setSocialContext(null);
			info.setGroupContext(null);
			info.setIsResume(isAutoPlay);
			info.setIsAutoStartMode(notification.getPropertyType() != 2);

			info.setNotification(notification);

			if ((FeatureFlags.castingEnabled) && (ChromecastManager.getInstance().isConnected()))
			{
				try
				{
					ChromecastManager.getInstance().cast(mediaItem.getCastUrl(true, -1), isAutoPlay, false);

					ActionManager.getInstance().startPresentation(info, false, completionHandler);
				}
				catch (UncastableItemException ex)
				{
					handleUncastableItem(mediaItem, isAutoPlay, ex.getReason());
				}
			}
			else
			{
				ActionManager.getInstance().startPresentation(info, false, completionHandler);
			}
		}
	}

	public void startPresentation(MediaPresentationInfo info, boolean replace, ViewController.PresentationCompletionHandler completionHandler)
	{
		GalleryViewController.startPresentation(info, replace, completionHandler);
	}

	/**
	 * Maps the user's choice to an action. START_UPLOAD uploads the item, or defers that until
	 * sign-in. START_PLAYBACK_ANYHOW casts again with the third argument true and presents the
	 * item. DISMISS does nothing. Any other choice casts with a null URL.
	 */
	private void handleUncastableItem(MediaItem item, boolean isResume, int reason)
	{
		new RegularChromeErrorPresenter(item, reason).present(new RegularChromeErrorPresenter.ResultListener()
		{
			@Override
			public void presenterDidFinish(RegularChromeErrorPresenter.ResultAction action)
			{
				switch (action)
				{
				case START_UPLOAD:
					uploadItemOnMainThread(item);
					break;
				case START_PLAYBACK_ANYHOW:
					try
					{
						ChromecastManager.getInstance().cast(item.getCastUrl(true, -1), isResume, true);

						MediaPresentationInfo info = MediaPresentationInfo.getPresentationInfoForEntities(item, null);

						info.setIsResume(isResume);

						ActionManager.this.startPresentation(info, false, null);
					}
					catch (UncastableItemException ex)
					{
						// If the second cast attempt also throws, the error presenter is shown
						// again for the new reason.
						ActionManager.this.handleUncastableItem(item, isResume, ex.getReason());
					}
					break;
				case DISMISS:
					break;
				default:
					try
					{
						ChromecastManager.getInstance().cast(null, false, false);
					}
					catch (UncastableItemException ex)
					{
						// ignored
					}
					break;
				}
			}
		});
	}

	/**
	 * Despite taking one entity, this goes through removeFromDevices, so the result arrives with
	 * type 8.
	 */
	public void processEntity(final MediaEntity entity, ActionResultListener listener)
	{
		Selection selection = new Selection(entity);

		removeFromDevices(selection, listener);
	}

	public void shareToCloud(final MediaEntity entity, ActionResultListener listener)
	{
		Selection selection = new Selection(entity);

		handleEntity(selection, listener);
	}

	/**
	 * The story loader uses the configuration's save type as its output. The message bar appears
	 * only on success; a cancel or an error shows nothing.
	 */
	public void saveStoryAsVideo(final RealTimesGroup story)
	{
		StoryLoader loader = new StoryLoader();

		loader.setMessageResId(R.string.rt_saving_as_video);
		loader.setDefaultOutputType(AppConfiguration.getInstance().getSaveType());
		loader.loadStory(story, false, new StoryLoader.LoadCallback()
		{
			@Override
			public void onLoaded(StoryLoader callback, List<MediaItem> items, List<RealTimesGroup> failedStories, Throwable ex, boolean isCancelled)
			{
				if ((!isCancelled) && (ex == null))
					MessageBar.getInstance().showMessage(R.string.story_saved_on_device);
			}
		});
	}

	public void createCollection(Selection selection, String title, String description, HashMap<PropertyKey, Object> properties, boolean shared, ActionResultListener listener)
	{
		Set<MediaEntity> filtered = selectEntities(selection);
		// The operation name joins the title, the current time in milliseconds and a fixed suffix,
		// so repeated titles get distinct names.
		String operationName = title + System.currentTimeMillis() + "Create_Collection";

		EventTracker.getInstance().beginOperation(operationName);
		EventTracker.getInstance().setLimit(20);

		// With cloud collections disabled, the collection is built locally and no storage check is
		// made.
		if (!AppConfiguration.getInstance().isCloudCollectionsEnabled())
		{
			createLocalCollection(operationName, title, filtered, listener);

			return;
		}

		List resultGroups = new ArrayList();
		List skippedEntities = new ArrayList();
		List failedEntities = new ArrayList();
		List errors = new ArrayList();
		ArrayList<MediaEntity> entities = new ArrayList<MediaEntity>();

		entities.addAll(filtered);

		CloudDevice device = ((CloudDevice)DeviceManager.getInstance().getDevice(8));
		List<MediaItem> itemsToUpload = filterUploadable(device, entities);
		// Only the uploadable items count toward the storage check. Without room, the
		// insufficient-storage warning is shown and uploadAction is not run here.
		boolean enoughSpace = device.hasStorageFor(itemsToUpload);
		Runnable uploadAction = new CloudCollectionTask(this, device, title, entities, description, properties, shared, failedEntities, errors, resultGroups, listener, skippedEntities, operationName);

		if (!enoughSpace)
		{
			showInsufficientStorage(uploadAction);
		}
		else
		{
			uploadAction.run();
		}
	}

	/**
	 * remaining starts as the selection minus the kept entities. Example: for A, B and C where B
	 * already has the albumId tag, entities is [A, C] and remaining is [B]. shouldUpload goes into
	 * the task's allowDuplicates field, and displayTitle becomes its operation name.
	 */
	public void addToCollection(Selection selection, String albumId, String displayTitle, boolean shouldUpload, ActionResultListener listener)
	{
		Set<MediaEntity> filtered = selectEntitiesExcludingTag(selection, albumId);
		List skipped = new ArrayList();
		List failed = new ArrayList();
		List errors = new ArrayList();
		List remaining = new ArrayList();
		ArrayList<MediaEntity> entities = new ArrayList<MediaEntity>();
		entities.addAll(filtered);
		remaining.addAll(selection.getItems());
		remaining.removeAll(filtered);

		CloudDevice device = (CloudDevice)DeviceManager.getInstance().getDevice(8);
		List<MediaItem> itemsToUpload = filterUploadable(device, entities);
		boolean enoughSpace = device.hasStorageFor(itemsToUpload);

		Runnable uploadAction = new AddToCollectionTask(this, displayTitle, albumId, entities, listener, remaining, skipped, failed, errors, device, shouldUpload);

		if (!enoughSpace)
		{
			showInsufficientStorage(uploadAction);
		}
		else
		{
			uploadAction.run();
		}
	}

	/**
	 * The listener is called only when the device hub is enabled, through DeviceManager2's
	 * wrapper; otherwise only the tracker hears about the collection. The result list holds a new
	 * Album with the title, followed by the entities, reported as type 10.
	 */
	private void createLocalCollection(String operationName, String title, Set<MediaEntity> filteredEntities, ActionResultListener listener)
	{
		final ActionResultListener targetListener = (AppConfiguration.getInstance().isDeviceHubEnabled() ? DeviceManager2.getInstance().wrapListener(listener) : null);
		List resultGroups = new ArrayList();
		List<MediaRecord> skippedEntities = new ArrayList<MediaRecord>();
		List<MediaRecord> failedEntities = new ArrayList<MediaRecord>();
		List<Exception> errors = new ArrayList<Exception>();
		MediaItemGroup album = new Album();

		album.setTitle(title);

		resultGroups.add(album);
		resultGroups.addAll(filteredEntities);

		if (targetListener != null)
			targetListener.onActionResult(this, 10, null, resultGroups, skippedEntities, failedEntities, errors);

		EventTracker.getInstance().logCollection(operationName, resultGroups, 4);
	}

	/**
	 * With the story server enabled, the listener is wrapped by DeviceManager2. On a successful
	 * load the first loaded item is saved under the story's remote id before the listener hears of
	 * it. A cancel or an error reports nothing.
	 */
	private void saveStoryCopy(final RealTimesGroup actualStory, final RealTimesGroup story, final StoryActionListener listener)
	{
		DeviceManager2 deviceManager = DeviceManager2.getInstance();
		StoryActionListener targetListener = (AppConfiguration.getInstance().isStoryServerEnabled() ? deviceManager.wrapStoryListener(listener) : listener);
		StoryLoader loader = new StoryLoader();

		loader.setMessageResId(R.string.saving_your_story);
		loader.loadStory(story, true, new StoryLoader.LoadCallback()
		{
			@Override
			public void onLoaded(StoryLoader callback, List<MediaItem> items, List<RealTimesGroup> failed, Throwable ex, boolean isCancelled)
			{
				if ((!isCancelled) && (ex == null))
				{
					deviceManager.saveItem(items.get(0), story.getRemoteId());

					targetListener.onStoryActionResult(actualStory, story, null);
				}
			}
		});
	}

	public void duplicateStory(final RealTimesGroup story, String composition, final StoryActionListener listener)
	{
		// Simple and basic configurations change the story itself; every other configuration works
		// on a new RealTimesGroup built from it.
		boolean isSimpleConfig = ((AppConfiguration.getInstance() instanceof SimpleConfiguration) || (AppConfiguration.getInstance() instanceof BasicConfiguration));

		story.setMarked(false);

		final RealTimesGroup copy = ((isSimpleConfig) ? story : new RealTimesGroup(story));

		// Read before any change, because the branch without a story server sets it back as the
		// theme title.
		final String generationName = story.getGenerationName();

		copy.setEntityType(8);
		copy.setEntityFlags(0x40);
		copy.setStoryOrder(0L);

		if ((composition != null) && (!composition.isEmpty()))
		{
			copy.setTitle(composition);
			copy.getOrCreateTheme().setPresentationTitle(composition);
		}

		// Takes the first device listed for 1 and casts it to LocalDevice; the copy is assigned to
		// that device by name.
		LocalDevice device = (LocalDevice)DeviceManager.getInstance().listDevices(1).get(0);

		copy.setDeviceId(device.getName());
		copy.setReleaseDate(story.getCreationDate());
		copy.setLibraryInsertionDate(new Date());
		copy.setLastModificationDate((Date)null);
		copy.setLastPlayDate((Date)null);

		// This title stands when the story server saves the copy; the other branch overwrites it
		// with generationName.
		copy.setThemeTitle(copy.getOrCreateTheme().getPresentationTitle());

		if (AppConfiguration.getInstance().isStoryServerEnabled())
		{
			saveStoryCopy(story, copy, listener);
		}
		else
		{
			copy.setThemeTitle(generationName);
			copy.persistTheme();

			new AsyncTask<Void, Void, Exception>()
			{
				@Override
				protected Exception doInBackground(Void... params)
				{
					try
					{
						// replace container items with their local or remote item
						//
						List<MediaItem> items = copy.getMediaItems();
						// data keeps a snapshot because items is cleared and then refilled, with
						// each container replaced by its local copy or, lacking one, its remote
						// copy.
						List<MediaItem> data = new ArrayList<MediaItem>(items);

						items.clear();

						for (MediaItem item : data)
						{
							if (item.isContainer())
							{
								EditableMediaItem ei = (EditableMediaItem)item;
								MediaItem localItem = ei.getLocalItem();

								if (localItem != null)
									items.add(localItem);
								else
									items.add(ei.getRemoteItem());
							}
							else
							{
								items.add(item);
							}
						}

						List<RealTimesGroup> groups = new ArrayList<RealTimesGroup>();

						groups.add(copy);

						// Any exception is printed and returned, so onPostExecute, on the main
						// thread, passes it to the listener together with the original and the
						// copy.
						MediaLibrary.getInstance().reconcileChangesForStories(groups, null, 8, 64, 4, null);
					}
					catch (Exception storyError)
					{
						storyError.printStackTrace();

						return storyError;
					}

					return null;
				}

				@Override
				protected void onPostExecute(Exception ex)
				{
					if (listener != null)
						listener.onStoryActionResult(story, copy, ex);
				}
			}.execute();
		}
	}

	/**
	 * Runs each deletion on an AsyncTask thread with a fresh empty options map; the completions
	 * are not collected.
	 */
	public void deleteEntitiesInBackground(final List<MediaEntity> entities, final List<Device> devices, ActionResultListener listener)
	{
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				for (final MediaEntity entry : entities)
				{
					deleteEntity(entry, devices, new HashMap<String, Object>(), new Device.OperationCallback()
					{
						@Override
						public void onCompleted(Device device, Exception ex)
						{
						}
					});
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
			}
		}.execute();
	}

	/**
	 * options must not be null. A "RemoveShareOnly" key of any value switches the report type from
	 * 6 to 15. result lists the entities still pending, and each completion removes one, so the
	 * last completion reports once.
	 */
	public void deleteFromDevices(Selection selection, List<Device> devices, HashMap<String, Object> options, ActionResultListener listener)
	{
		Set<MediaEntity> filtered = selectEntitiesForDevices(selection, devices);
		final List result = new ArrayList();

		result.addAll(filtered);

		final List added = new ArrayList();
		final List failed = new ArrayList();
		final List skipped = new ArrayList();
		final List errors = new ArrayList();
		Integer delete_Option = (Integer)options.get("delete_option");
		final boolean isRemoveShareOnly = options.get("RemoveShareOnly") != null;
		// with no delete_option, or option 1, entities outside filtered are deleted too
		boolean deleteAll = (delete_Option == null) || (delete_Option.intValue() == 1);

		// the items and groups deleted outside filtered are pending as well
		for (MediaEntity entity : selection.getItems())
			if (!filtered.contains(entity) && deleteAll && ((entity instanceof MediaItem) || (entity instanceof MediaItemGroup)))
				result.add(entity);

		// Example: with delete_option 2 and the selection [A, B] where only A passes the filter,
		// result is [A]. B goes into failed, and A's completion sends the single report.
		for (final MediaEntity entity : selection.getItems())
		{
			if (filtered.contains(entity) || deleteAll)
			{
				// log individual analytics events for each item in the selection
				//
				if ((entity instanceof MediaItemGroup) && (delete_Option != null) && (delete_Option.intValue() == 2))
				{
					for (MediaItem item : ((MediaItemGroup)entity).getMediaItems())
						EventTracker.getInstance().logItem(item, 4);
				}

				deleteEntity(entity, devices, options, new Device.OperationCallback()
				{
					@Override
					public void onCompleted(Device device, Exception e)
					{
						result.remove(entity);

						if (e != null)
						{
							skipped.add(entity);
							errors.add(e);
						}
						else
						{
							added.add(entity);
						}

						if ((listener != null) && (result.size() == 0))
						{
							int operation = (isRemoveShareOnly ? 15 : 6);

							listener.onActionResult(instance, operation, null, added, failed, skipped, errors);
						}
					}
				});
			}
			else
			{
				// consider failed item
				failed.add(entity);
			}
		}

		// nothing went to a device: the failed ones are the result
		if ((listener != null) && result.isEmpty() && added.isEmpty() && skipped.isEmpty())
			listener.onActionResult(instance, (isRemoveShareOnly ? 15 : 6), null, added, failed, skipped, errors);
	}

	/**
	 * Entities that are neither items nor groups are ignored, and their callback is never called.
	 */
	private void deleteEntity(MediaEntity entity, List<Device> devices, HashMap<String, Object> options, Device.OperationCallback callback)
	{
		if (entity instanceof MediaItem)
		{
			deleteItem((MediaItem)entity, devices, options, callback);
		}
		else if (entity instanceof MediaItemGroup)
		{
			deleteGroup((MediaItemGroup)entity, devices, options, callback);
		}
	}

	/**
	 * A searchable, unpinned group is cast to RealTimesGroup and its theme published before
	 * deletion. The deleting device is looked up by the group's device id.
	 */
	private void deleteGroup(MediaItemGroup group, List<Device> devices, HashMap<String, Object> options, Device.OperationCallback callback)
	{
		if (group.isSearchable() && !group.isPinned())
			((RealTimesGroup)(MediaEntity)group).publishTheme();

		Device device = DeviceManager.getInstance().findDevice(group.getDeviceId());

		device.deleteEntity(group, options, callback);
	}

	/**
	 * Containers expand to their children. A child qualifies when it is on a type-8 device or its
	 * device type shares a bit with 0x8003. A non-empty devices list also requires the child's
	 * device id among the listed devices' ids.
	 */
	private void deleteItem(MediaItem item, List<Device> devices, HashMap<String, Object> options, Device.OperationCallback callback)
	{
		List<MediaItem> items;

		if (item.isContainer())
		{
			items = ((EditableMediaItem)item).getContainedItems();
		}
		else
		{
			items = new ArrayList<MediaItem>();
			items.add(item);
		}

		// Holds device ids from getId; each child's getDeviceId is looked up in it.
		Set<String> allowedDeviceNames = new HashSet<String>(devices.size());

		for (Device allowed : devices)
			allowedDeviceNames.add(allowed.getId());

		List<MediaItem> deletableItems = new ArrayList<MediaItem>();

		for (MediaItem child : items)
		{
			if (devices.isEmpty())
			{
				if (child.getDevice().getType() != 8 && (child.getDevice().getType() & 0x8003) == 0)
					continue;
			}
			else
			{
				if (!allowedDeviceNames.contains(child.getDeviceId()))
					continue;

				if (child.getDevice().getType() != 8 && (child.getDevice().getType() & 0x8003) == 0)
					continue;
			}

			deletableItems.add(child);
		}

		final List<MediaItem> remaining = new ArrayList<MediaItem>();
		remaining.addAll(deletableItems);

		final List<Exception> errors = new ArrayList<Exception>();

		// With nothing deletable, the error goes straight to the callback. The loop below then has
		// no children, so that is the only report.
		if (remaining.isEmpty())
		{
			errors.add(new Exception("This item cannot be deleted!"));

			callback.onCompleted(item.getDevice(), errors.get(errors.size() - 1));
		}

		// The flag goes into a copy, as the caller's map is shared by the later entities.
		options = new HashMap<String, Object>(options);
		options.put("fileOnly", true);

		final ArrayList<MediaItem> removed = new ArrayList<MediaItem>(deletableItems.size());

		final Device.OperationCallback finalCallback = callback;
		final HashMap<String, Object> finalOptions = options;

		for (final MediaItem child : deletableItems)
		{
			child.getDevice().deleteEntity(child, finalOptions, new Device.OperationCallback()
			{
				@Override
				public void onCompleted(Device device, Exception e)
				{
					// Each completion removes its child, and the last one finishes the item. It
					// logs and removes the deleted children from the library and reports the last
					// error, if any. Example: of three children one fails, so two are removed and
					// the callback gets that one error.
					remaining.remove(child);

					if (e != null)
					{
						errors.add(e);
					}
					else
					{
						removed.add(child);
					}

					if (remaining.size() == 0)
					{
						// log individual analytics events for each removed item
						//
						for (MediaItem item : removed)
							EventTracker.getInstance().logItem(item, 4);

						try
						{
							MediaLibrary.getInstance().removeEntities(removed);
						}
						catch (Exception deletionError)
						{
							// A failure to update the library is only printed; the callback still
							// reports the device results.
							deletionError.printStackTrace();
						}

						if (errors.size() > 0)
							finalCallback.onCompleted(child.getDevice(), errors.get(errors.size() - 1));
						else
							finalCallback.onCompleted(child.getDevice(), null);
					}
				}
			});
		}
	}

	/**
	 * Entities that pass isDeviceCompatible are removed and the rest go into failed. Type 8 is
	 * reported after the last removal completes. When nothing qualifies, no removal starts and the
	 * listener is not called.
	 */
	public void removeFromDevices(Selection selection, ActionResultListener listener)
	{
		Set<MediaEntity> filtered = selectDeviceEntities(selection);
		final List result = new ArrayList();

		result.addAll(filtered);

		final List added = new ArrayList();
		final List failed = new ArrayList();
		final List skipped = new ArrayList();
		final List errors = new ArrayList();

		for (final MediaEntity entity : selection.getItems())
		{
			if (filtered.contains(entity))
			{
				removeEntityFromDevice(entity, new Device.OperationCallback()
				{
					@Override
					public void onCompleted(Device device, Exception e)
					{
						result.remove(entity);

						if (e != null)
						{
							skipped.add(entity);
							errors.add(e);
						}
						else
						{
							added.add(entity);
						}

						if ((listener != null) && (result.size() == 0))
							listener.onActionResult(instance, 8, null, added, failed, skipped, errors);
					}
				});
			}
			else
			{
				failed.add(entity);
			}
		}
	}

	public Set<MediaEntity> selectDeviceEntities(Selection selection)
	{
		Set<MediaEntity> filtered = new HashSet<MediaEntity>();

		for (MediaEntity item : selection.getItems())
		{
			if (isDeviceCompatible(item))
				filtered.add(item);
		}

		return filtered;
	}

	/**
	 * A container uses its remote copy's device. Any other entity needs a device code equal to 8
	 * exactly, not merely the bit. The chosen device must then accept the entity.
	 */
	public boolean isDeviceCompatible(MediaEntity item)
	{
		Device device = null;

		if (item.isContainer())
		{
			MediaItem remoteItem = ((EditableMediaItem)item).getRemoteItem();

			if (remoteItem != null)
				device = remoteItem.getDevice();
		}
		else if (item.getDeviceCode() == 8)
		{
			device = item.getDevice();
		}

		return ((device != null) && (device.acceptsEntity(item)));
	}

	/**
	 * The device for 8 is cast to CloudDevice. After removal, ShareEventCallback flags the share
	 * event of the primary item, or of the entity itself if it is not a container.
	 */
	private void removeEntityFromDevice(MediaEntity item, Device.OperationCallback callback)
	{
		CloudDevice device = (CloudDevice)DeviceManager.getInstance().getDevice(8);

		// the share event is kept on the primary item of a container
		//
		MediaEntity sharedEntity = item.isContainer() ? ((EditableMediaItem)item).getPrimaryItem() : item;

		device.removeFromDevice(item, new ShareEventCallback(this, callback, sharedEntity));
	}

	/**
	 * Items report type 5 and groups type 7, each exactly once per call. Other entity kinds get no
	 * rename and no report.
	 */
	public void renameEntity(final MediaEntity entity, String title, ActionResultListener listener)
	{
		final List added = new ArrayList();
		final List skipped = new ArrayList();
		final List failed = new ArrayList();
		final List errors = new ArrayList();

		if (entity instanceof MediaItem)
		{
			renameItem((MediaItem)entity, title, new Device.OperationCallback()
			{
				@Override
				public void onCompleted(Device device, Exception e)
				{
					if (e != null)
					{
						failed.add(entity);
						errors.add(e);
					}
					else
					{
						added.add(entity);
					}

					if (listener != null)
						listener.onActionResult(instance, 5, null, added, skipped, failed, errors);
				}
			});
		}
		else if (entity instanceof MediaItemGroup)
		{
			renameGroup((MediaItemGroup)entity, title, new Device.OperationCallback()
			{
				@Override
				public void onCompleted(Device device, Exception e)
				{
					if (e != null)
					{
						failed.add(entity);
						errors.add(e);
					}
					else
					{
						added.add(entity);
					}

					if (listener != null)
						listener.onActionResult(instance, 7, null, added, skipped, failed, errors);
				}
			});
		}
	}

	/**
	 * A container renames each child on its own device and reports the last error, if any, once
	 * the final child completes. A container with no children never calls the callback.
	 */
	private void renameItem(MediaItem item, String title, Device.OperationCallback callback)
	{
		final List<MediaItem> items = new ArrayList<MediaItem>();

		if (item.isContainer())
			items.addAll(((EditableMediaItem)item).getContainedItems());
		else
			items.add(item);

		final List<Exception> errors = new ArrayList<Exception>();
		final Device.OperationCallback finalCallback = callback;

		// a copy: the completions (on the library's thread) take the children out of items
		for (final MediaItem child : new ArrayList<MediaItem>(items))
		{
			child.getDevice().renameEntity(child, title, new Device.OperationCallback()
			{
				@Override
				public void onCompleted(Device device, Exception e)
				{
					items.remove(child);

					if (e != null)
						errors.add(e);

					if (items.size() == 0)
					{
						if (errors.size() > 0)
							finalCallback.onCompleted(child.getDevice(), errors.get(errors.size() - 1));
						else
							finalCallback.onCompleted(child.getDevice(), null);
					}
				}
			});
		}
	}

	private void renameGroup(MediaItemGroup group, String title, Device.OperationCallback callback)
	{
		Device device = DeviceManager.getInstance().findDevice(group.getDeviceId());

		device.renameEntity(group, title, callback);
	}

	/**
	 * expandGroups works on a copy, so the caller's list is untouched. A MediaItem is kept when
	 * its device code lacks bit 8, or when share-state bit 1 is clear.
	 */
	private List<MediaItem> filterUploadable(CloudDevice device, List<MediaEntity> items)
	{
		ArrayList<MediaEntity> allItems = new ArrayList<MediaEntity>(items);
		device.expandGroups(allItems);

		List<MediaItem> itemsToUpload = new ArrayList<MediaItem>();
		for (MediaEntity item : allItems)
		{
			if (!(item instanceof MediaItem))
				continue;

			// Example: device code 12 has bit 8 set, so share state 3 excludes the item and share
			// state 2 keeps it.
			if (((item.getDeviceCode() & 8) == 0) || ((item.getShareState() & 1) == 0))
				itemsToUpload.add((MediaItem)item);
		}
		return itemsToUpload;
	}

	private void showInsufficientStorage(Runnable action)
	{
		AlertPresenter.showWarning(R.string.insuficient_storage_popup_title,
				R.string.insuficient_storage_popup_msg,
				R.string.coachmark_got_it_caps, null);
	}

	/**
	 * The first loaded item takes its global persistent id as its persistent id and is recorded by
	 * both trackers. It is then presented, which casts it while a session is connected. Exceptions
	 * in this step are swallowed.
	 */
	private void castStory(RealTimesGroup story)
	{
		StoryLoader loader = new StoryLoader();

		loader.setMessageResId(R.string.rt_preparing_for_cast);
		loader.loadStory(story, true, new StoryLoader.LoadCallback()
		{
			@Override
			public void onLoaded(StoryLoader callback, List<MediaItem> items, List<RealTimesGroup> failed, Throwable ex, boolean isCancelled)
			{
				if ((!isCancelled) && (ex == null))
				{
					try
					{
						MediaItem item = items.get(0);

						item.setPersistentId(item.getGlobalPersistentId());

						ItemTracker.record(item);
						ItemUploadTracker.record(item);

						ActionManager.this.presentEntity(item, false);
					}
					catch (Exception ex2)
					{
						// ignored
					}
				}
			}
		});
	}

	/**
	 * Deferred items end the action: they are reported as failed with type 0 and nothing is
	 * shared. A single selection with one group opens that group's editor once. A larger selection
	 * handles one editor kind per pass and re-enters until no groups remain, then shares.
	 */
	private void processPendingEdits(Selection selection, List<MediaContainer> groups, List<MediaContainer> containers, Set<MediaEntity> onDevice, List<MediaRecord> deferred, ActionResultListener listener)
	{
		if (deferred.size() > 0)
		{
			if (listener != null)
				listener.onActionResult(this, 0, null, new ArrayList<MediaRecord>(), new ArrayList<MediaRecord>(), deferred, new ArrayList<Exception>());
		}
		else if (selection.size() == 1)
		{
			// optionally present editor for collection
			//
			if (groups.size() == 1)
			{
				MediaEntity item = groups.get(0);
				final Set<MediaEntity> finalOnDevice = onDevice;
				final ActionResultListener finalListener = listener;

				// The checks run in the same order as the sorting in processSelectionForCloud:
				// searchable, renamable, archived, syncable.
				if (item.isSearchable())
				{
					StoryLoader loader = new StoryLoader();
					final RealTimesGroup finalStory = (RealTimesGroup)groups.get(0);

					loader.loadStory(finalStory, false, new StoryLoader.LoadCallback()
					{
						@Override
						public void onLoaded(StoryLoader callback, List<MediaItem> items, List<RealTimesGroup> failed, Throwable ex, boolean isCancelled)
						{
							if ((!isCancelled) && (ex == null))
							{
								// add the preview shared item
								//
								finalOnDevice.add(items.get(0));

								ActionManager.this.confirmAndShare(finalOnDevice, new ActionResultListener()
								{
									@Override
									public void onActionResult(ActionManager manager, int action, String tag, List<MediaRecord> added, List<MediaRecord> skipped, List<MediaRecord> failed, List<Exception> errors)
									{
										// make premium stories public once shared
										//
										if (finalStory.isPremium())
											finalStory.setAndSavePremiumFlag(null);

										if (finalListener != null)
											finalListener.onActionResult(manager, action, tag, added, skipped, failed, errors);
									}
								});
							}
						}
					});
				}
				else if (item.isRenamable())
				{
					final PhotoCollageController controller = new PhotoCollageController();

					controller.setCollage((PhotoCollage)item);
					controller.setEditable(false);
					controller.setAllowSave(true);

					controller.showModal(new ViewController.PresentationCompletionHandler()
					{
						@Override
						public void viewControllerDidFinishPresentation(ViewController vc, int returnCode)
						{
							// A return code other than 1, or an editor error, stops the share
							// without calling the listener.
							if ((returnCode == 1) && (controller.getError() == null))
							{
								// add the preview image
								//
								finalOnDevice.add(controller.getResult());

								ActionManager.this.confirmAndShare(finalOnDevice, new ActionResultListener()
								{
									@Override
									public void onActionResult(ActionManager manager, int action, String tag, List<MediaRecord> added, List<MediaRecord> skipped, List<MediaRecord> failed, List<Exception> errors)
									{
										if (finalListener != null)
											finalListener.onActionResult(manager, action, tag, added, skipped, failed, errors);
									}
								});
							}
						}
					});
				}
				else if (item.isArchived())
				{
					final ShareViewController viewer = new ShareViewController();

					viewer.setItem((EditorModel)item);
					viewer.setEditable(false);
					viewer.setAllowSave(true);

					viewer.showModal(new ViewController.PresentationCompletionHandler()
					{
						@Override
						public void viewControllerDidFinishPresentation(ViewController vc, int returnCode)
						{
							if (returnCode == 1 && viewer.getError() == null)
							{
								// add the preview image
								//
								finalOnDevice.add(viewer.getResult());

								ActionManager.this.confirmAndShare(finalOnDevice, new ActionResultListener()
								{
									@Override
									public void onActionResult(ActionManager manager, int action, String tag, List<MediaRecord> added, List<MediaRecord> skipped, List<MediaRecord> failed, List<Exception> errors)
									{
										if (finalListener != null)
											finalListener.onActionResult(manager, action, tag, added, skipped, failed, errors);
									}
								});
							}
						}
					});
				}
				else if (item.isSyncable())
				{
					final EmojimaticController controller = new EmojimaticController();

					controller.setItem((EmojimaticSource)item);
					controller.setEditable(false);

					controller.showModal((vc, returnCode) ->
					{
						if ((returnCode == 1) && (controller.getError() == null))
						{
							finalOnDevice.add(controller.getResult());

							confirmAndShare(finalOnDevice, (manager, action, tag, added, skipped, failed, errors) ->
							{
								if (finalListener != null)
									finalListener.onActionResult(manager, action, tag, added, skipped, failed, errors);
							});
						}
					});
				}
			}
			else
			{
				confirmAndShare(onDevice, listener);
			}
		}
		else if (selection.size() > 0)
		{
			// Optionally present editors for specific items
			//
			if (groups.size() > 0)
			{
				final ArrayList<RealTimesGroup> finalStories = new ArrayList<RealTimesGroup>();
				final ArrayList<PhotoCollage> finalCollages = new ArrayList<PhotoCollage>();
				final ArrayList<EditorModel> finalImages = new ArrayList<EditorModel>();
				final ArrayList<EmojimaticSource> finalPhotomatics = new ArrayList<EmojimaticSource>();

				for (MediaContainer item : groups)
				{
					// Anything that is not a story, an EditorModel or an EmojimaticSource is cast
					// to PhotoCollage.
					if (item instanceof RealTimesGroup)
						finalStories.add((RealTimesGroup)item);
					else if (item instanceof EditorModel)
						finalImages.add((EditorModel)item);
					else if (item instanceof EmojimaticSource)
						finalPhotomatics.add((EmojimaticSource)item);
					else
						finalCollages.add((PhotoCollage)item);
				}

				if (!finalStories.isEmpty())
				{
					StoryLoader loader = new StoryLoader();

					loader.loadStories(finalStories, false, new StoryLoader.LoadCallback()
					{
						@Override
						public void onLoaded(StoryLoader callback, List<MediaItem> items, List<RealTimesGroup> failed, Throwable ex, boolean isCancelled)
						{
							if ((!isCancelled) && (ex == null))
							{
								// add the preview shared items
								//
								onDevice.addAll(items);
								// Removing the handled stories lets the next pass move on to
								// collages, images or emojimatics. If they stayed, the same
								// stories would be loaded again.
								groups.removeAll(finalStories);

								ActionManager.this.processPendingEdits(selection, groups, containers, onDevice, deferred, listener);
							}
						}
					});
				}
				else if (!finalCollages.isEmpty())
				{
					presentCollageEditor(finalCollages, new ViewController.PresentationCompletionHandler()
					{
						@Override
						public void viewControllerDidFinishPresentation(ViewController vc, int returnCode)
						{
							PhotoCollageController controller = (PhotoCollageController)vc;

							if (returnCode == 1)
							{
								// add the preview images
								//
								onDevice.addAll(controller.getResults());
								groups.removeAll(finalCollages);

								ActionManager.this.processPendingEdits(selection, groups, containers, onDevice, deferred, listener);
							}
						}
					});
				}
				else if (!finalImages.isEmpty())
				{
					presentStickerEditor(finalImages, new ViewController.PresentationCompletionHandler()
					{
						@Override
						public void viewControllerDidFinishPresentation(ViewController vc, int returnCode)
						{
							ShareViewController controller = (ShareViewController)vc;

							if (returnCode == 1)
							{
								// add the preview images
								onDevice.addAll(controller.getResults());
								groups.removeAll(finalImages);

								ActionManager.this.processPendingEdits(selection, groups, containers, onDevice, deferred, listener);
							}
						}
					});
				}
				else if (!finalPhotomatics.isEmpty())
				{
					presentEmojiEditor(finalPhotomatics, new ViewController.PresentationCompletionHandler()
					{
						@Override
						public void viewControllerDidFinishPresentation(ViewController vc, int returnCode)
						{
							EmojimaticController controller = (EmojimaticController)vc;

							if (returnCode == 1)
							{
								// add the preview images to the list and continue
								//
								onDevice.addAll(controller.getResults());
								groups.removeAll(finalPhotomatics);

								ActionManager.this.processPendingEdits(selection, groups, containers, onDevice, deferred, listener);
							}
						}
					});
				}
			}
			else
			{
				confirmAndShare(onDevice, listener);
			}
		}
	}

	/**
	 * The set is copied before any dialog, so later changes to the caller's set do not reach the
	 * details screen. A cancelled purchase shows a toast and never calls the listener.
	 */
	private void confirmAndShare(Set<MediaEntity> sharedItems, ActionResultListener listener)
	{
		long totalSharedSize = totalSizeOf(sharedItems);
		Set<MediaEntity> targetSharedItems = new HashSet<MediaEntity>(sharedItems);

		if (needsUpgrade(totalSharedSize))
		{
			new PurchaseDialog(2, App.getInstance().getResources()).show(totalSharedSize, new PurchaseDialog.PurchaseListener()
			{
				@Override
				public void onPurchased()
				{
					showEntityDetails(targetSharedItems, listener);
				}

				@Override
				public void onCancelled()
				{
					Toast.makeText(App.getInstance(), R.string.share_canceled, Toast.LENGTH_SHORT).show();
				}
			});
		}
		else
		{
			showEntityDetails(targetSharedItems, listener);
		}
	}

	private void presentCollageEditor(ArrayList<PhotoCollage> collages, ViewController.PresentationCompletionHandler handler)
	{
		PhotoCollageController controller = new PhotoCollageController();

		controller.setCollages(collages);
		controller.setEditable(false);
		controller.setAllowSave(true);

		controller.showModal(handler);
	}

	private void presentStickerEditor(ArrayList<EditorModel> images, ViewController.PresentationCompletionHandler handler)
	{
		ShareViewController controller = new ShareViewController();

		controller.setItems(images);
		controller.setEditable(false);
		controller.setAllowSave(true);

		controller.showModal(handler);
	}

	private void presentEmojiEditor(ArrayList<EmojimaticSource> items, ViewController.PresentationCompletionHandler handler)
	{
		EmojimaticController controller = new EmojimaticController();

		controller.setItems(items);
		controller.setEditable(false);
		controller.showModal(handler);
	}

	/**
	 * Sums the file sizes of items that need storage, counting group children individually.
	 * Example: a group with a 5 MB child that needs storage and a 3 MB child that does not adds 5
	 * MB.
	 */
	private long totalSizeOf(Set<MediaEntity> items)
	{
		long totalSize = 0;

		for (MediaEntity entry : items)
		{
			if (entry instanceof MediaItemGroup)
			{
				for (MediaItem child : ((MediaItemGroup)entry).getMediaItems())
				{
					if (child.needsStorage())
						totalSize += child.getFileSize();
				}
			}
			else if (entry instanceof MediaItem)
			{
				MediaItem item = (MediaItem)entry;

				if (item.needsStorage())
					totalSize += item.getFileSize();
			}
		}

		return totalSize;
	}

	/**
	 * Returns false when no limit is enforced. When unlimited is allowed it returns true, even
	 * before the sign-in check. Otherwise a free signed-in account needs an upgrade when used plus
	 * shared exceeds the limit. Example: a limit of 2000, 1500 used and 600 shared gives 2100, so
	 * the answer is true.
	 */
	private boolean needsUpgrade(long sharedSize)
	{
		if (!AppConfiguration.getInstance().isLimitEnforced())
			return false;

		if (AppConfiguration.getInstance().isUnlimitedAllowed())
			return true;

		CloudDevice cloudDevice = (CloudDevice)DeviceManager.getInstance().findDevice("RPCLOUD");

		if (!UIUtils.isUserSignedIn())
			return false;

		return (((cloudDevice.getStorageLimit() < (cloudDevice.getStorageUsed() + sharedSize)) && (cloudDevice.getUser().getAccountType() == User.AccountType.FREE)));
	}

	/**
	 * The listener gets type 0 with empty lists as soon as the details are shown, not when the
	 * user leaves them.
	 */
	private void showEntityDetails(Set<MediaEntity> items, ActionResultListener listener)
	{
		EntityDetails.show(items, App.getInstance().getCurrentController());

		if (listener != null)
			listener.onActionResult(this, 0, null, new ArrayList<MediaRecord>(), new ArrayList<MediaRecord>(), new ArrayList<MediaRecord>(), new ArrayList<Exception>());
	}

	/**
	 * type codes reported in this file: 0 for the share flow, 4 for transfers, 5 for item renames,
	 * 7 for group renames, 6 or 15 for deletes, 8 for removals, 10 for collections, 11 or 14 for
	 * album adds, and 12 for tag transfers.
	 */
	public interface ActionResultListener
	{
		public abstract void onActionResult(ActionManager sender, int type, String tag, List<MediaRecord> added, List<MediaRecord> skipped, List<MediaRecord> failed, List<Exception> errors);
	}

	/**
	 * Told when a share action ends: the media shared, the media that failed, the shared media the
	 * recipients could not get, and the errors.
	 */
	public interface ActionCompletionListener
	{
		public abstract void actionManagerDidCompleteAction(ActionManager manager, int action, String info1, List<MediaEntity> sharedMedia, List<MediaEntity> failedMedia, List<MediaEntity> failedSharedMedia, List<Exception> errors);
	}

	/**
	 * inputStory is the story the action started from, and responseStory is the copy it produced.
	 */
	public interface StoryActionListener
	{
		public abstract void onStoryActionResult(RealTimesGroup inputStory, RealTimesGroup responseStory, Exception ex);
	}

	/** Told on the main thread when markAsWatched has reached the cloud. */
	public interface CompletionHandler
	{
		public abstract void onCompleted(MediaEntity entity, Exception error);
	}

	/** Told on the main thread once every item of a story has been resolved to a playable asset. */
	public interface ResolveListener
	{
		public abstract void onStoryResolved(RealTimesGroup story, Exception error);
	}

	/**
	 * Only an item someone shared with the user, kept on the cloud and not yet viewed, can be
	 * marked as watched.
	 */
	public boolean canMarkAsWatched(MediaEntity entity)
	{
		return (entity instanceof MediaItem) && ((MediaItem)entity).isFromShare() && !((MediaItem)entity).isViewed()
				&& (entity.getDevice() instanceof CloudDevice);
	}

	/**
	 * Tells the sender that the user has watched the item. On success the item counts as viewed.
	 */
	public void markAsWatched(final MediaEntity entity, final CompletionHandler handler)
	{
		((CloudDevice)entity.getDevice()).markViewed(entity, new Device.OperationCallback()
		{
			@Override
			public void onCompleted(Device device, final Exception err)
			{
				// The play count is set only when the item is still unviewed, so an existing count
				// is not reset.
				if ((err == null) && (entity instanceof MediaItem) && !((MediaItem)entity).isViewed())
					((MediaItem)entity).setPlayCount(1);
				if (handler != null)
					App.getInstance().runOnMainThread(new Runnable()
					{
						@Override
						public void run()
						{
							handler.onCompleted(entity, err);
						}
					});
			}
		});
	}

	/**
	 * Resolves each item of the story to a playable asset with the given bitrate cap (the story's
	 * getResolveOptions), so that an action on the story can use them. The first error, if any,
	 * is reported once all items have answered.
	 */
	public void resolve(final RealTimesGroup story, int options, final ResolveListener listener)
	{
		// A copy of the items, or an empty list when the story has none, keeps the count stable
		// while items resolve.
		final List<MediaItem> items = (story.getItems() != null) ? new ArrayList<MediaItem>(story.getItems()) : new ArrayList<MediaItem>();
		// One-element arrays give the anonymous listeners a counter and an error slot they can
		// change. Both are guarded by locking pending.
		final int[] pending = { items.size() };
		final Exception[] firstError = { null };
		final Runnable report = new Runnable()
		{
			@Override
			public void run()
			{
				listener.onStoryResolved(story, firstError[0]);
			}
		};
		// An empty story reports at once, with no error.
		if (items.isEmpty())
		{
			App.getInstance().runOnMainThread(report);
			return;
		}
		for (MediaItem item : items)
		{
			item.resolvePlayableAsset(options, new MediaItem.MediaItemResolveListener()
			{
				@Override
				public void mediaItemDidResolvePlayableAsset(MediaItem item, MediaItem.ResolvedAsset asset, Exception error)
				{
					synchronized (pending)
					{
						if ((error != null) && (firstError[0] == null))
							firstError[0] = error;
						// Only the callback that brings the count to zero posts the report, after
						// leaving the lock. The error kept is whichever arrives first, not the
						// first item's.
						if (--pending[0] > 0)
							return;
					}
					App.getInstance().runOnMainThread(report);
				}
			});
		}
	}

	/**
	 * Devices are matched by name here, whereas deleteItem matches by id. A container qualifies as
	 * soon as one child on a listed device is supported by its own device.
	 */
	private boolean isItemOnDevices(MediaItem item, List<Device> devices)
	{
		boolean sync = false;
		if (item == null || devices == null || devices.size() == 0)
			return false;

		Set<String> ids = new HashSet<String>(devices.size());
		for (Device d : devices)
			ids.add(d.getName());

		if (item.isContainer())
		{
			// check if it matches any of the group items
			for (MediaItem child : ((EditableMediaItem)item).getContainedItems())
			{
				if (ids.contains(child.getDeviceId()))
				{
					sync = child.getDevice().supportsItem(child);
					if (sync)
						break;
				}
			}
		}
		else
		{
			if (ids.contains(item.getDeviceId()) && item.getDevice().supportsItem(item))
			{
				sync = true;
			}
		}

		return sync;
	}

	/**
	 * The first argument to updatePlaybackPosition is true only for the first child in the list.
	 * first turns false after that child whether or not it had a device, so if it lacks one, no
	 * child gets true.
	 */
	public void setItemProgress(MediaItem item, double pos)
	{
		boolean isContainer = item.isContainer();

		if (isContainer)
		{
			boolean first = true;
			EditableMediaItem container = (EditableMediaItem)item;
			List<MediaItem> mediaItems = container.getContainedItems();

			for (MediaItem itemRef : mediaItems)
			{
				if (itemRef.getDevice() != null)
				{
					itemRef.getDevice().updatePlaybackPosition(itemRef, pos, first, new Device.OperationCallback()
					{
						@Override
						public void onCompleted(Device device, Exception e)
						{
						}
					});
				}

				first = false;
			}
		}
		else
		{
			if (item.getDevice() != null)
			{
				item.getDevice().updatePlaybackPosition(item, pos, true, new Device.OperationCallback()
				{
					@Override
					public void onCompleted(Device device, Exception e)
					{
					}
				});
			}
		}
	}

	/**
	 * The metadata goes to each device through renameEntity. Container children are updated only
	 * when their device code has bit 4 set; a plain item is updated without that test.
	 */
	public void setItemMetadata(MediaItem item, String metaData)
	{
		boolean isContainer = item.isContainer();

		if (isContainer)
		{
			EditableMediaItem emi = (EditableMediaItem)item;
			List<MediaItem> items = emi.getContainedItems();

			for (MediaItem child : items)
			{
				if ((child.getDeviceCode() & 4) != 0)
					updateItemOnDevice(child, metaData);
			}
		}
		else
		{
			updateItemOnDevice(item, metaData);
		}
	}

	private void updateItemOnDevice(MediaItem item, String metaData)
	{
		Device device = item.getDevice();

		device.renameEntity(item, metaData, new Device.OperationCallback()
		{
			@Override
			public void onCompleted(Device device, Exception e)
			{
			}
		});
	}

	/**
	 * The lambda is run immediately on the calling thread. ShareSelectionHandler receives the
	 * selection and listener.
	 */
	public void handleEntity(Selection selection, ActionResultListener listener)
	{
		((Runnable)() -> AvatarPlaceholders.present(App.getInstance(), selection.getItems(), new ShareSelectionHandler(this, selection, listener))).run();
	}

	/**
	 * Only visible entities are changed, and each is cast to MediaContainer.
	 */
	public void setSelectionFlag(Selection selection, boolean pinned)
	{
		for (MediaEntity item : selection.getItems())
		{
			if (item.isVisible())
				setEntityFlag((MediaContainer)item, pinned);
		}
	}

	/**
	 * beginEdit is matched by endEdit in the save callback. Pinning a marked entity also unmarks
	 * it, committing the theme for stories; unpinning leaves the mark as it is.
	 */
	public void setEntityFlag(final MediaContainer item, final boolean pinned)
	{
		item.beginEdit();

		if ((pinned) && (item.isMarked()))
		{
			item.setMarked(false);

			if (item instanceof RealTimesGroup)
				((RealTimesGroup)item).getOrCreateTheme().commitChanges();
		}

		item.setPinned(pinned);

		MediaLibrary.getInstance().saveEntityAsync(item, new MediaLibrarySaveListener()
		{
			@Override
			public void mediaLibraryDidSave(MediaLibrary library, Exception ex)
			{
				item.endEdit();

				EventTracker.getInstance().flush();
			}
		});
	}

	/**
	 * Purchased entities are cast to MediaItem, and groups add their purchased children. Items
	 * with a local copy print that copy; the others are downloaded from the selected device first.
	 */
	public void printSelection(Selection selection)
	{
		ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();

		for (MediaEntity item : selection.getItems())
		{
			if (item.isPurchased())
			{
				mediaItems.add((MediaItem)item);
			}
			else if (item instanceof MediaItemGroup)
			{
				for (MediaItem child : ((MediaItemGroup)item).getMediaItems())
				{
					if (child.isPurchased())
						mediaItems.add(child);
				}
			}
		}

		final ArrayList<MediaItem> itemsToDownload = new ArrayList<MediaItem>();
		final ArrayList<MediaItem> itemsToPrint = new ArrayList<MediaItem>();

		for (MediaItem item : mediaItems)
		{
			MediaItem localItem = item.getLocalItem();

			if (localItem == null)
				itemsToDownload.add(item);
			else
				itemsToPrint.add(localItem);
		}

		if (itemsToDownload.isEmpty())
		{
			// all available locally

			presentPrintList(itemsToPrint);
		}
		else
		{
			// download the items that are not available locally
			//
			final MediaItemDownloadViewController download = new MediaItemDownloadViewController();

			download.setItems(itemsToDownload);
			download.setDevice(DeviceManager.getInstance().getSelectedDevice());
			download.setMessageResId(R.string.downloading_photos_for_printing);

			download.showModal(new ViewController.PresentationCompletionHandler()
			{
				@Override
				public void viewControllerDidFinishPresentation(ViewController vc, int returnCode)
				{
					// Printing happens only when the download screen returns 1. The downloaded
					// items are then appended after the ones that were already local.
					if (returnCode == 1)
					{
						itemsToPrint.addAll(download.getCompletedItems());

						presentPrintList(itemsToPrint);
					}
				}
			});
		}
	}

	private void presentPrintList(ArrayList<MediaItem> items)
	{
		final ArrayList<MediaItem> finalItems = items;

		PrintViewController.create(PrintHelper.getAppContext()).showModal(new ViewController.PresentationCompletionHandler()
		{
			@Override
			public void viewControllerDidFinishPresentation(ViewController vc, int returnCode)
			{
				// A print job is created and sent only when the print screen returns 1.
				if (returnCode == 1)
				{
					PrintHelper.print(vc.getActivity(), PrintHelper.createPrintJob(finalItems));
				}
			}
		});
	}
}
