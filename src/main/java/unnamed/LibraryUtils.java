package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.PropertyKey;
import android.content.res.Resources;
import android.text.TextUtils;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * utility methods for the MediaLibrary
 *
 */
public final class LibraryUtils {

	public static boolean sourceLoaded = false;
	/** Set when the developer settings file is present; widens the settings page to its developer rows. */
	public static boolean xmlIsAvailable = false;
	/**
	 * Every id listed here has a title in getWebCategoryTitle. An id added here without one would
	 * show "<unknown>".
	 */
	public static List<String> webCategoryIds = new ArrayList<String>(6);

	static {
		webCategoryIds.add("__DAILY_VIDEOS");
		webCategoryIds.add("__NEW_AND_POPULAR");
		webCategoryIds.add("__SPORTS");
		webCategoryIds.add("__ENTERTAINMENT");
		webCategoryIds.add("__MUSIC");
		webCategoryIds.add("__NEWS_AND_POLITICS");
	}

	/**
	 * gets the appropriate resource string based on the key
	 * @param	key		sort key
	 * @return	int		string resource id
	 */
	public static int getSortTitleId(PropertyKey key) {

		int id = 0;

		// Keys are compared by identity, so only these exact constant instances match. Any other
		// key throws.
		if (MediaItem.dateKey == key) {
			id = R.string.dovc_action_sort_date;
		} else if (MediaItem.titleKey == key) {
			id = R.string.dovc_action_sort_name;
		} else if (MediaItem.fileSizeKey == key) {
			id = R.string.dovc_action_sort_size;
		} else {
			throw new IllegalArgumentException("getTitleIdForSortKey: invalid sort key:" + key);
		}
		return id;
	}

	/**
	 * returns the friendly name for this provider source
	 * @param	filter	filter used to discover the source
	 */
	public static CharSequence getProviderName(FilterCriteria filter) {

		// Falls back to "Facebook" when no predicate is on artistKey. The first artistKey
		// predicate wins, and its value must be a CharSequence or the cast fails.
		String service = "Facebook";
		for (PropertyPredicate predicate : filter.getPredicates()) {
			if (predicate.getProperty().equals(MediaItem.artistKey)) {
				return (CharSequence) predicate.getValue();
			}
		}
		return service;
	}

	/**
	 * formats a size into a string with best unit multiplier
	 * @param	numBytes		number of bytes
	 * @return	String			formatted quantity of bytes
	 */
	public static String formatSize(long numBytes) {
		return formatBytes(numBytes);
	}

	public static String formatBytes(long numBytes) {
		return LibraryUtils.formatSizeWithUnit(numBytes, 1024.0);
	}

	/**
	 * formats a size into a string with best unit multiplier
	 * @param	numBytes		number of bytes
	 * @return	String			formatted quantity of bytes
	 */
	public static String formatSizeWithUnit(long numBytes, double unit) {
		String result = "";

		// pick the unit divisor
		double divisor = getUnitDivisor(numBytes, unit);

		String unitStr = getUnitString(numBytes, unit);
		double dblValue = (double) numBytes / divisor;
		// round off to 1 decimal place
		result = String.format("%.1f", Double.valueOf(dblValue)) + unitStr;

		return result;
	}

	/**
	 * Returns a string with the file extension to be used as the file type for a given media item
	 * @param	mediaItem		media item
	 * @return String			a string containing the file type
	 */
	public static String getExtensionOf(MediaItem mediaItem) {

		String E = MediaFormats.getExtensionForContainer(mediaItem.getContainerFileType());
		// Gives an empty string instead of null for unknown containers.
		return ((E != null) ? E.toUpperCase() : "");

	}

	/**
	 * gets the title text associated with a category
	 * @param cid category id; the provider and category id are used as a key
	 * @return category name
	 */
	public static String getWebCategoryTitle(String cid) {

		// cid must not be null. Unknown ids return the literal "<unknown>" rather than a resource
		// string.
		int sid = 0;
		Resources res = App.getInstance().getResources();

		if (cid.equals("__NEW_AND_POPULAR")) {
			sid = R.string.web_news_popular;
		} else if (cid.equals("__SPORTS")) {
			sid = R.string.web_sports;
		} else if (cid.equals("__ENTERTAINMENT")) {
			sid = R.string.web_entertainment;
		} else if (cid.equals("__MUSIC")) {
			sid = R.string.web_music_videos;
		} else if (cid.equals("__NEWS_AND_POLITICS")) {
			sid = R.string.web_news_politics;
		} else if (cid.equals("__DAILY_VIDEOS")) {
			sid = R.string.web_daily;
		} else {
			return "<unknown>";
		}

		return res.getString(sid);
	}

	/**
	 * returns a list of the connected devices of a certain type
	 * @param type		device type
	 * @return ArrayList<MediaDevice> 
	 */
	public static ArrayList<MediaDevice> getDevicesOfType(int type) {

		DeviceManager deviceMgr = DeviceManager.getInstance();
		ArrayList<MediaDevice> devices = deviceMgr.getDevicesByType(type);
		ArrayList<MediaDevice> connectedDevices = new ArrayList<MediaDevice>(devices.size());

		for (MediaDevice device : devices) {
			// Only devices in state 3 are kept. The returned list is new, so callers can change it
			// without touching the manager's list.
			if (device.getState2() == 3) {
				connectedDevices.add(device);
			}
		}

		return connectedDevices;
	}

	/**
	 * shows dialog with device connection status
	 * @param device   MediaDevice object
	 */
	public static void showConnectedDialog(MediaDevice device) {
		int id;
		id = R.string.dcct_connected;
		int id2 = R.string.dcct_connected_2lines;
		LibraryUtils.showDeviceStatus(device, id, id2);
	}

	/**
	 * shows picker with custom status messages
	 * @param device 		MediaDevice object
	 * @param message 		1 line connection status
	 * @param twoLineMessage  2 line connection status
	 */
	public static void showDeviceStatus(MediaDevice device, int message, int twoLineMessage) {

		Resources res = App.getInstance().getResources();
		String str = res.getString(message);
		String str2 = res.getString(twoLineMessage);
		LibraryUtils.showDeviceMessage(device, str, str2);
	}

	/**
	 * shows picker with custom status messages for a passed device
	 * @param device 	MediaDevice object
	 * @param message 	1 line connection status
	 * @param message2	2 line connection status
	 */
	public static void showDeviceMessage(MediaDevice device, String message, String message2) {

		Resources res = App.getInstance().getResources();
		String str = device.getName();
		String str2 = null;

		switch (device.getType()) {
		case 32:
			str2 = res.getString(R.string.dcct_type_nimbus);
			break;
		case 4:
			str2 = res.getString(R.string.dcct_type_pc);
			break;
		case 16:
			str2 = res.getString(R.string.dcct_type_mobile);
			break;
		default:
			str2 = str;
			break;
		}

		// Without a type label just show the name, else show the type label plus the name.
		String errorMessage = null;
		// The default case sets the label to the name itself, so equality selects the one-argument
		// message. This also happens when a device's name equals its type label. message takes the
		// name; message2 takes the label, then the name.
		if (str.equals(str2)) {
			errorMessage = String.format(message, str);
		} else {
			errorMessage = String.format(message2, str2, str);
		}

		// Show message
		InterruptionNotifier.getInstance().showMessage(errorMessage);
	}

	/**
	 * sets cloud listener for fb authentications
	 * @param	latestFacebook	true if the latest facebook credential should be used
	 * @param	listener		listener object
	 */
	public static void setCloudListener(boolean latestFacebook, FriendsListener listener) {

		FacebookDevice fbDevice = (FacebookDevice) DeviceManager.getInstance().getDeviceByType(512);
		fbDevice.fetchFriends(latestFacebook, listener);
	}

	/**
	 * checks whether the user is signed into Cloud 
	 * @return	true if signed in
	 */
	public static boolean isCloudSignedIn() {

		DeviceManager deviceManager = DeviceManager.getInstance();
		MediaDevice mediaDevice = deviceManager.getDeviceByType(8);

		// Signed in means a type 8 device exists, it has a manager, and the manager's fallback
		// name is not null.
		return mediaDevice != null && mediaDevice.getManager() != null && mediaDevice.getManager().getFallbackName() != null;

	}

	/**
	 * checks if the source type corresponds to one of the source types 
	 * supported for devices TOC and Bookmarks
	 * @param	sourceType	source type
	 * @return	true if pseudo source
	 */
	public static boolean isCloudOrFacebookSource(int sourceType, String sourceUrl) {

		return (sourceType == 8 || sourceType == 512 
				|| isBookmarkSource(sourceType, sourceUrl));
	}

	/**
	 * converts bytes to gigabytes with truncation
	 * @param 	bytes  bytes
	 * @return float gigabytes  
	 */
	public static float bytesToGigabytes(long bytes) {
		// Divides by 2^30. For example, 1610612736 bytes gives 1.5. A float keeps only about 7
		// significant digits.
		return (float) (bytes / 1073741824.0);
	}

	/**
	 * formats a size into a string with rounded unit
	 * @param	numBytes		number of bytes
	 * @return	String			formatted quantity of bytes
	 */
	public static String formatRoundedSize(long numBytes, double unit) {

		long intValue;

		// pick the unit divisor
		double divisor = getUnitDivisor(numBytes, unit);

		// Rounds to the nearest whole unit and adds no label. For example, 1572864 bytes with unit
		// 1024 uses the MB divisor and returns "2".
		intValue = Math.round(numBytes / divisor);

		return "" + intValue;
	}

	/**
	 * checks whether we are currently logged in Facebook
	 * @return	true if logged in
	 */
	public static boolean isAccountEnabled() {
		return (FacebookManager.getInstance().isLoggedIn());
	}

	/**
	 * checks whether a source view is browsable
	 * @param	sourceType	source type (cloud or other)
	 * @param	sourceUrl	URL that uniquely identifies a source
	 * @return	true if viewable
	 */
	public static boolean isBrowsableSource(int sourceType, String sourceUrl) {
		// Bookmark sources depend on the cloud sign-in, not on Facebook.
		return (sourceType == 8 && isCloudSignedIn())
				|| (sourceType == 512 && LibraryUtils.isFacebookConnected())
				|| (isBookmarkSource(sourceType, sourceUrl) && isCloudSignedIn());

	}

	private static double getUnitDivisor(long numBytes, double unit) {

		// GB when unit is 2^30 or the size exceeds 2^30. KB only when the size is nonzero, at most
		// 2^20, and unit is not 2^20. MB otherwise, including zero. Exactly 2^30 bytes is not
		// above the threshold, so it gives 1024.0 MB. Must stay in step with getUnitString.
		double divisor = 1048576.0;
		if (unit == 1073741824.0 || (numBytes - 1073741824.0 > 0)) {
			divisor = 1073741824.0;
		} else if ((numBytes != 0) && (unit != 1048576.0) && !((numBytes - 1048576.0) > 0)) {
			divisor = 1024.0;
		}
		return divisor;
	}

	public static boolean isFacebookConnected() {
		FacebookDevice fbDevice = (FacebookDevice) DeviceManager.getInstance().getDeviceByType(512);
		return (fbDevice != null) ? fbDevice.isLoggedIn() : false;
	}

	/**
	 * checks if the source is a bookmark URL
	 * @param	sourceType	source type
	 * @param	category	category name of the URL
	 */
	public static boolean isBookmarkSource(int sourceType, String category) {

		return (sourceType == 1024 && category != null 
				&& (category.equals("__BOOKMARKED")));
	}

	public static String getCurrentUserName() {
		DeviceManager deviceManager = DeviceManager.getInstance();
		AccountInfo accountInfo = null;
		MediaDevice mediaDevice = deviceManager.getDeviceByType(8);
		if (mediaDevice != null) {
			accountInfo = mediaDevice.getManager();
		}
		return (accountInfo != null) ? accountInfo.getHandle() : null;
	}

	/**
	 * returns name associated with a source type
	 * @param	type	source type
	 * @param category category or URL
	 * @return	String 			the string name  
	 */
	public static String getSourceName(int type, String category) {

		Resources res = App.getInstance().getResources();

		// 63 and 1087 are checked before the bit test because both have the low two bits set and
		// would otherwise be named as phone. For type 1024 the category must not be null.
		if (type == 63 || type == 1087) {
			return res.getString(R.string.dfn_all_videos);
		} else if ((type & 3) != 0) {
			return res.getString(R.string.dfn_phone);
		} else if (type == 8) {
			return res.getString(R.string.dfn_cloud);
		} else if (type == 52) {
			return res.getString(R.string.dfn_home_network);
		} else if (type == 512) {
			return res.getString(R.string.dfn_facebook);
		} else if (type == 1024) {
			if (category.equals("__BOOKMARKED")) {
				return res.getString(R.string.dfn_bookmarks);
			} else {
				return getWebCategoryTitle(category);
			}
		}

		return ""; // Unknown type ... 
	}

	/**
	 * gets the appropriate unit string
	 * @param	numBytes number of bytes
	 * @return	String 			the string name  
	 */
	private static String getUnitString(long numBytes, double unit) {

		int id = R.string.unit_kb;

		// Same thresholds as getUnitDivisor. Zero bytes is MB in both.
		if ((unit == 1073741824.0) || ((numBytes - 1073741824.0) > 0)) {
			id = R.string.unit_gb;
		} else if ((numBytes == 0) || (unit == 1048576.0) || ((numBytes - 1048576.0) > 0)) {
			id = R.string.unit_mb;
		}

		Resources res = App.getInstance().getResources();
		return res.getString(id);
	}

	public static String getCurrentUserId() {
		DeviceManager deviceManager = DeviceManager.getInstance();
		AccountInfo accountInfo = null;
		MediaDevice mediaDevice = deviceManager.getDeviceByType(8);
		if (mediaDevice != null) {
			accountInfo = mediaDevice.getManager();
		}
		return (accountInfo != null) ? accountInfo.getCloudUserId() : null;
	}

	/**
	 * shows alert when a device is signed out by errors or user action
	 * @param	code		error code
	 * @param	customMessage		tailored error message to display
	 */
	public static void showSignedOutError(int code, String customMessage) {

		Resources res = App.getInstance().getResources();

		// With no resources available, nothing is shown.
		if (res != null) {

			StringBuffer buffer = new StringBuffer();
			buffer.append(res.getString(R.string.signed_out_message));
			buffer.append("\n");
			buffer.append(res.getString(R.string.error_code));
			buffer.append(code);
			buffer.append("\n");
			if (customMessage != null) {
				buffer.append(customMessage);
			}
			// Message layout: signed-out text, a newline, the error label with the code, a
			// newline, then the custom message if one is given.
			AlertDialogFragment.show(res.getString(R.string.signed_out_title), buffer.toString(), res.getString(R.string.ok), null);
		}
	}

	public static String getCurrentUserDisplayName() {
		DeviceManager deviceManager = DeviceManager.getInstance();
		AccountInfo accountInfo = null;
		MediaDevice mediaDevice = deviceManager.getDeviceByType(8);
		if (mediaDevice != null) {
			accountInfo = mediaDevice.getManager();
		}
		return (accountInfo != null) ? accountInfo.getFallbackName() : null;
	}

	public static URL getCurrentUserLocator() {
		DeviceManager deviceManager = DeviceManager.getInstance();
		AccountInfo accountInfo = null;
		MediaDevice mediaDevice = deviceManager.getDeviceByType(8);
		if (mediaDevice != null) {
			accountInfo = mediaDevice.getManager();
		}
		return (accountInfo != null) ? accountInfo.getPictureUrl() : null;
	}

	public static String getCurrentUserGuid() {
		DeviceManager deviceManager = DeviceManager.getInstance();
		AccountInfo accountInfo = null;
		MediaDevice mediaDevice = deviceManager.getDeviceByType(8);
		if (mediaDevice != null) {
			accountInfo = mediaDevice.getManager();
		}
		return (accountInfo != null) ? accountInfo.getCloudUserId() : null;
	}

	public static URL getFacebookLocator() {

		URL locator = null;

		if (isAccountEnabled()) {

			DeviceManager deviceManager = DeviceManager.getInstance();
			AccountInfo accountInfo = ((FacebookDevice) deviceManager.getDeviceByType(512)).getManager();

			if (accountInfo != null) {
				locator = accountInfo.getPictureUrl();
			}
		}

		return locator;
	}

	public static String getFacebookDisplayName() {
		DeviceManager deviceManager = DeviceManager.getInstance();
		AccountInfo accountInfo = null;
		FacebookDevice mediaDevice = (FacebookDevice) deviceManager.getDeviceByType(512);
		if (mediaDevice != null) {
			accountInfo = mediaDevice.getManager();
		}
		// Gives an empty string rather than null when there is no Facebook account.
		return (accountInfo != null) ? accountInfo.getFallbackName() : "";
	}

	/**
	 * @return true if the current locale is Chinese, Japanese or Korean
	 */
	public static boolean isCjkLocale() {
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();

		// Compares only the language code, so any country variant of these languages counts.
		return (lang != null && (
				lang.equals("ja") ||
				lang.equals("ko") ||
						lang.equals("zh")));		
	}

	/**
	 * @return TextUtils.TruncateAt.END unless the current language is German,
	 * where the ellipsis goes in the middle of the string
	 */
	public static TextUtils.TruncateAt getTruncateMode() {

		TextUtils.TruncateAt ellipsis = TextUtils.TruncateAt.END;
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
		// Only German gets middle truncation; every other language truncates at the end.
		if ( lang != null && lang.equals("de")) {
			ellipsis = TextUtils.TruncateAt.MIDDLE;
		}

		return ellipsis;
	}
}
