/*
 * Converts MediaEntry maps built from folder listings into a MediaListing of MediaItems and
 * groups. parseMediaInfoAnswer stores the device id and a fresh listing in instance fields, then
 * each entry yields one item and, when it has an album key, one group. Groups are not merged, so
 * several entries from one folder add several groups with the same id. Each call replaces the
 * previous device id and listing.
 */
package unnamed;

import com.altarel.util.URL;

import android.util.Log;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NimbusItemToMediaItem {
	/**
	 * Remote device the converted items belong to.
	 */
	private MediaDevice mDevice = null;
	/**
	 * Device ID for current Nimbus item.
	 */
	private String mDeviceID = null;
	/**
	 * Listing holding the converted media items and groups.
	 */
	private MediaListing mListToReturn = null;

	/**
	 * Convenience constructor.
	 * 
	 * @param device Remote device used for MediaItem building.
	 */
	public NimbusItemToMediaItem(MediaDevice device) {
		super();
		mDevice = device;
	}

	/**
	 * Create a new AssetURL instance using specified information.
	 * 
	 * @param hubAssetPartialPath
	 *            Path for hub media asset.
	 * @param device
	 *            Remote media device.
	 * @return Asset URL created using specified resources.
	 */
	private URL createAssetUrl(String hubAssetPartialPath, MediaDevice device) {
		Log.d("RP-NimbusItemToMediaItem", "getAssetURL ++"
				+ " NimbusAssetPartialPath : " + hubAssetPartialPath);
		// One leading slash is dropped before encoding, so /files/a.mp4 is encoded as files/a.mp4
		// and combined with scheme nimbus, the device id and port -1.
		String encodedHubAssetId = hubAssetPartialPath;
		if ((encodedHubAssetId != null) && encodedHubAssetId.startsWith("/")) {
			encodedHubAssetId = encodedHubAssetId.substring(1);
		}
		encodedHubAssetId = UrlEncoder.encode(encodedHubAssetId);
		Log.d("RP-NimbusItemToMediaItem", "getAssetURL"
				+ " encodedHubAssetId : " + encodedHubAssetId);
		URL assetURL =  new URL("nimbus",
				device.getId(), -1, encodedHubAssetId,
				null, null);
		Log.d("RP-NimbusItemToMediaItem", "getAssetURL -- assetURL : " + assetURL);

		return assetURL;
	}

	private MediaItemGroup createMediaItemGroup(MediaEntry newEntry) {
		MediaItemGroup mediaGroup = new MediaItemGroup();
		mediaGroup.setPersistentId((String) newEntry.get("album_id"));
		mediaGroup.setTitle((String) newEntry.get("album"));
		mediaGroup.setDeviceID(mDeviceID);

		return mediaGroup;
	}

	private void resetDeviceId() {
		mDeviceID = null;
	}

	/**
	 * A null or empty list adds nothing, leaving the listing without items or groups.
	 */
	private void addItemsToResult(List<MediaEntry> listMediaEntries, MediaListing listingResult) {
		// Get entries and add them to media item list

		if (listMediaEntries != null && !listMediaEntries.isEmpty()) {
			for (MediaEntry newEntry : listMediaEntries) {
				MediaItem delta = createMediaItem(newEntry);
				listingResult.items.add(delta);
				
				if (newEntry.containsKey("album")) {
					MediaItemGroup mediaGroup = createMediaItemGroup(newEntry);
					listingResult.groups.add(mediaGroup);
				}
			}
		}
	}

	/**
	 * Maps one entry to a MediaItem typed as video, reading the keys readMediaEntry writes plus
	 * optional ones (thumbnail, title, duration, width, height) that are used only when present.
	 */
	private MediaItem createMediaItem(MediaEntry newEntry) {
		Log.d("RP-NimbusItemToMediaItem", "createMediaItem ++");
		MediaItem item = new MediaItem();
		Log.d("RP-NimbusItemToMediaItem", "createMediaItem 018");

		String assetHash = (String) newEntry.get("hash");
		String thumbnailURL = (String) newEntry.get("thumbnail");
		Long fileSize = (Long) newEntry.get("size");
		String fileName = (String) newEntry.get("file_name");
		String assetTitle = (String) newEntry.get("title");

		Log.d("RP-NimbusItemToMediaItem", "createMediaItem 028");
		Date addedDate = new Date();
		Date modifiedDate = new Date();
		// Epoch-millisecond dates take precedence, and modified then keeps the current time when
		// missing. Otherwise the stored Date objects are used as they are, and either may be null,
		// which the checks further down allow.
		if (newEntry.get("added_date_long_format") != null) {
			addedDate = new Date((Long) newEntry.get("added_date_long_format"));
			Long date = (Long) newEntry.get("modified_long_format");
			if (date != null) {
				modifiedDate = new Date(date);
			}
		} else {
			addedDate = (Date) newEntry.get("added_date");
			modifiedDate = (Date) newEntry.get("modified");
		}

		Long duration = (Long) newEntry.get("duration"); // nimbus stores
															// things in ms...
		// convert ms to seconds

		Integer width = (Integer) newEntry.get("width");
		Integer height = (Integer) newEntry.get("height");

		Log.d("RP-NimbusItemToMediaItem", "createMediaItem 048"
				+ " hubAssetID : " + assetHash);
		if (newEntry.containsKey("album_id")) {
			List<String> groupList = new ArrayList<String>();
			groupList.add((String) newEntry.get("album_id"));
			item.setGroupNameList(groupList);
		}
		Log.d("RP-NimbusItemToMediaItem", "createMediaItem 050");
		// Dimensions are set only as a pair.
		if (width != null && height != null) {
			item.setVideoWidth(width.intValue());
			item.setVideoHeight(height.intValue());
		}
		Log.d("RP-NimbusItemToMediaItem", "createMediaItem 052"
				+ " mDeviceID : " + mDeviceID);

		item.setDeviceID(mDeviceID);
		Log.d("RP-NimbusItemToMediaItem", "createMediaItem 054"
				+ " hash : " + (String) newEntry.get("hash"));
		item.setAssetUrl(createAssetUrl((String) newEntry.get("path"), mDevice));
		// the item's persistent id, in the form of its folder group's: nimbus://<device><path>
		item.setPersistentId("nimbus://" + mDeviceID + newEntry.get("path"));

		// A missing or empty title falls back to the base name of the file name.
		if ((assetTitle == null) || assetTitle.isEmpty()) {
			assetTitle = PathUtils.getBaseName(fileName);
			Log.d("RP-NimbusItemToMediaItem", "createMediaItem 055"
					+ " assetTitle : " + assetTitle);
		}
		item.setTitle(assetTitle);
		item.setMediaType(FilterFlags.parseMediaType("video"));
		Log.d("RP-NimbusItemToMediaItem", "createMediaItem 058"
				+ " fileName : " + fileName + " fileSize : " + fileSize);
		// Let's create the GUID from the filename and filesize...
		String globalPersistentId = null;
		// The global id needs both file name and size, the size passed as decimal text, e.g.
		// 1048576 becomes "1048576".
		if ((fileName != null) && (fileSize != null)) {
			globalPersistentId = GpidHelper.buildGpid(fileName,
					String.valueOf(fileSize));
		}
		Log.d("RP-NimbusItemToMediaItem", "globalPersistentId : "
				+ globalPersistentId);

		if (globalPersistentId != null) {
			item.setGlobalPersistentId(globalPersistentId);
			// Without an ETag the global id doubles as hub asset id; when no global id exists
			// neither id is set and an error is logged.
			if ((assetHash == null) || assetHash.isEmpty()) {
				assetHash = globalPersistentId;
			}
			Log.d("RP-NimbusItemToMediaItem", "createMediaItem 058.005"
					+ " hubAssetID : " + assetHash);
			item.setHubAssetId(assetHash);
		} else {
			Log.e("RP-NimbusItemToMediaItem", "["+ mDevice.getId() +
					"] Failed to calculate global PID - missing filename or filesize");
		}

		if (thumbnailURL != null) {
			item.setArtworkUrl(ArtworkUrls.fromUrl(thumbnailURL, mDeviceID,
					"nimbus"));
		}

		if (fileName != null) {
			item.setFileName(fileName);
		}

		if (fileSize != null) {
			item.setFileSize(fileSize);
		}

		if (addedDate != null) {
			item.setReleaseDate(addedDate);
			item.setDateAdded(addedDate);
		}

		if (modifiedDate != null) {
			item.setLastModifiedDate(modifiedDate);
		}

		// Only durations above one second are set, so a value of 1000 or less is left unset; 90500
		// gives 90.5.
		if (duration != null && duration > 1000) {
			item.setPlaybackDuration(duration / 1000.0);
		}

		item.setFlags(0);

		Log.d("RP-NimbusItemToMediaItem", "createMediaItem --");
		return item;
	}

	/**
	 * The device id is reset and set before building, so items and groups carry strDeviceID; the
	 * returned listing is the object held in mListToReturn.
	 */
	public final MediaListing parseMediaInfoAnswer(List<MediaEntry> listEntries,
			String strDeviceID) {
		Log.d("RP-NimbusItemToMediaItem", "parseMediaInfoAnswer ++");
		resetDeviceId();
		mDeviceID = strDeviceID;
		mListToReturn = CloudMediaParser.createListing();

		addItemsToResult(listEntries, mListToReturn);

		Log.d("RP-NimbusItemToMediaItem", "parseMediaInfoAnswer -- mListToReturn.size() = "
						+ mListToReturn.items.size());

		return mListToReturn;
	}
}
