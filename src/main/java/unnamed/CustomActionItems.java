package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * custom action item management
 *
 */
public final class CustomActionItems {
	
	/**
	 * returns the action url for a custom action item
	 * @param	actionName	action name
	 */
	public static URL createActionUri(String actionName) {
		// The scheme must stay "rpaction": getActionName returns null for any other scheme, so
		// items built with a different one would not be recognised as actions.
		return new URL("rpaction", "custom", "/" + actionName);
	}

	/**
	 * creates a custom action media item
	 * @param 	actionName	action name
	 * @param 	date		date associated with the new custom action item
	 * @param 	titleResId	resource Id for the item's title
	 * @return	MediaItem	the created media item			 
	 */
	public static MediaItem createActionItem(String actionName, Date date, int titleResId) {
	
		// Every action item is tied to the device returned for type 8192. createActionQuery
		// filters on the same device id, so both places must use the same type or removal will
		// miss items.
		String deviceId = DeviceManager.getInstance().getDeviceByType(8192).getId();
		// This string is both the source URL and the persistent id. The asset URL is the separate
		// rpaction form, which is what lookups and queries match on.
		String assetUrl = "ca://action/" + actionName;

		MediaItem item = new MediaItem();

		// This media type must equal the value createActionQuery filters on.
		item.setMediaType(16777216);
		item.setCreationDate(date);
		item.setModificationDate(date);
		item.setDeviceId(deviceId);
		item.setTitle(App.getInstance().getResources().getString(titleResId));
		item.setAssetUrl(createActionUri(actionName));
		item.setSourceUrl(assetUrl);
		item.setPersistentId(assetUrl);

		return item;
	}
	
	/**
	 * creates a custom action media item
	 * @param 	actionName	action name
	 * @param 	date		date associated with the new custom action item
	 * @param 	titleResId	resource Id for the item's title
	 * @param 	promoResId	resource Id of the thumbnail to associate with the item
	 * @return	MediaItem	the created media item			 
	 */
	public static MediaItem createActionItemWithId(String actionName, Date date, int titleResId, int promoResId) {
	
		MediaItem item = createActionItem(actionName, date, titleResId);
		item.setArtworkUrl(URL.fromResourceId(promoResId));

		return item;
	}

	/**
	 * creates a custom action media item
	 * @param 	actionName	action name
	 * @param 	date		date associated with the new custom action item
	 * @param 	titleResId	resource Id for the item's title
	 * @param 	promoName	resource name of the thumbnail to associate with the item			 
	 * @return	MediaItem	the created media item			 
	 */
	public static MediaItem createActionItemWithPromo(String actionName, Date date, int titleResId, String promoName) {
	
		MediaItem item = createActionItem(actionName, date, titleResId);
		item.setArtworkUrl(URL.fromResourceName(promoName));

		return item;
	}

	/**
	 * returns the action name for a custom action item
	 * @param	actionUri	the url of the action item
	 * @return	String		the action name
	 */
	public static String getActionName(URL actionUri) {

		// A null url or a non-rpaction url gives null instead of throwing. Only the scheme is
		// checked, not the "custom" part.
		return ((actionUri == null) || (!actionUri.getScheme().equals("rpaction"))) ? null 
								: PathUtils.getFileName(actionUri.getPath());
	}
	
	/**
	 * returns the action name for a custom action item
	 * @param	item	a media item of the action
	 * @return	String	the action name			 
	 */
	public static String getActionNameOf(MediaItem item) {
		
		return getActionName(item.getAssetUrl());
	}
	
	/**
	 * adds custom action items to the media library
	 */
	public static void addCustomActionItems() {

		// Runs once. The preference set at the end blocks repeat inserts until
		// removeCustomActionItems clears it.
		if (!needsCustomActions()) return;

		// Each action has a fixed offset from one base time, from base + 1 s for ViewWebVideos to
		// base + 5 s for CloudSignIn. Skipped actions leave gaps, but the relative order of the
		// rest does not change.
		Date date = new Date();
		List actions = new ArrayList();
		
		actions.add(createActionItemWithPromo("ViewWebVideos", new Date(date.getTime() + 1 * 1000), R.string.ca_web_videos, "promo_webvideos"));
		if (!DeviceType.getInstance().isTv()) {
			actions.add(createActionItemWithPromo("Transfer", new Date(date.getTime() + 2 * 1000), R.string.ca_transfer, "promo_transfer"));
			actions.add(createActionItemWithPromo("RecordVideo", new Date(date.getTime() + 3 * 1000), R.string.ca_record, "promo_capturevideo"));
		}
		actions.add(createActionItemWithPromo("ViewAllVideos",  new Date(date.getTime() + 4 * 1000), R.string.ca_all_videos, "promo_allvideos"));
		if (!LibraryUtils.isCloudSignedIn()) {
			actions.add(createActionItemWithPromo("CloudSignIn", new Date(date.getTime() + 5 * 1000), R.string.ca_cloud_sign_in, "promo_tiles_cloud"));
		}
		
		MediaLibrary.getInstance().saveEntities(actions);

		// The flag is set only after saveEntities returns. If saving throws, the flag stays false
		// and the next call tries again.
		AppUtils.setBooleanPreference("AddedCustomActionMediaItems", true);
	}
	
	/**
	 * checks if a media item is a custom action item for a given action name
	 * @param	mediaItem		media item
	 * @param	actionNameToFind specified action name
	 * @return boolean			true if the item is an action item and name matches
	 */
	public static boolean isActionItemFor(MediaLibraryItem mediaItem, String actionNameToFind) {

		boolean isAction = false;
		
		if (mediaItem instanceof MediaItem) {
			String actionName = getActionNameOf((MediaItem) mediaItem);
			// Items that are not MediaItems, and a null name to find, always give false.
			isAction = ((actionName != null) && (actionNameToFind != null) && (actionName.equals(actionNameToFind)));
		}
		return isAction;
	}
	
	/**
	 * removes custom action items from the media library
	 */
	public static void removeCustomActionItems() {

		// Null selects every action item on the device, not a single named one.
		removeActionItem(null);
		AppUtils.setBooleanPreference("AddedCustomActionMediaItems", false);
	}
	
	/**
	 * removes a custom action item from the media library
	 * @param	actionName	the action name or null for all action items
	 */
	public static void removeActionItem(String actionName) {

		LibraryQuery query = createActionQuery(actionName);
		MediaLibrary.getInstance().executeQuery(query);
	}
	
	/**
	 * returns a media query for action items
	 * @param	actionName	the action name
	 */
	public static LibraryQuery createActionQuery(String actionName) {

		String deviceId = DeviceManager.getInstance().getDeviceByType(8192).getId();

		LibraryQuery query = new LibraryQuery(0); 
		query.addCondition(new PropertyPredicate(Integer.valueOf(16777216), MediaItem.mediaTypeKey, 6)); 
		query.addCondition(new PropertyPredicate(deviceId, MediaItem.deviceIdKey, 0));

		if (actionName != null) {
			// Matches on the full spec of the rpaction url, so it must be built exactly as
			// createActionItem builds the asset url.
			String assetUrl = createActionUri(actionName).getSpec();
			query.addCondition(new PropertyPredicate(assetUrl, MediaItem.assetUrlKey, 0));
		}

		query.setDefaultSortDescriptor(null);
		return query;
	}

	/**
	 * removes and re-adds the custom action items
	 */
	public static void refreshCustomActions() {

		// Removal runs first because it clears the preference. Without that, addCustomActionItems
		// would return early.
		removeCustomActionItems();
		addCustomActionItems();
	}

	private static boolean needsCustomActions() {
		return (!AppUtils.getBooleanPreference("AddedCustomActionMediaItems", false));
	}
}
