/*
 * Collects usage analytics and sends them through a static AnalyticsTracker, behind a lazily built
 * singleton. Timed operations such as downloads, uploads, plays, shares, collection edits and
 * deletes begin when createEvent or markTransferStart stores a TimedEntry in pendingEvents under a
 * composed name. The matching report method later builds that same name, finds the entry, turns
 * its integer codes into labels through lookup tables, tracks the result and removes the entry.
 * addCommonFields adds device and account fields to each tracked payload. resetState saves pending
 * entries to a private file, and the constructor reloads them, dropping entries older than 30
 * days.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.util.URL;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.apptentive.android.sdk.Apptentive;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance state sits behind the instance lock, but tracker is static and every constructor run
 * replaces it, so recreateInstance also swaps the tracker used by all later reports.
 */
public class MediaAnalytics
{	
	/**
	 * Set through setTrigger and read only through getTrigger, where setOrigination uses it to
	 * decide whether origination codes 0 and 14 are accepted.
	 */
	int trigger;
	
	private int shareCount;
	private int deleteCount;
	/**
	 * Each table maps an integer code to the label sent as a property value, and the constructor
	 * fills each one once. lookupName turns any code missing from a table into "Unknown".
	 */
	private HashMap<Integer, String> triggerNames = new HashMap<Integer, String>();
	private HashMap<Integer, String> typeNames = new HashMap<Integer, String>();
	private HashMap<Integer, String> shareModeNames = new HashMap<Integer, String>();
	private HashMap<Integer, String> playStatusNames = new HashMap<Integer, String>();
	private HashMap<Integer, String> uploadStatusNames = new HashMap<Integer, String>();
	private HashMap<Integer, String> downloadStatusNames = new HashMap<Integer, String>();
	private HashMap<Integer, String> shareStatusNames = new HashMap<Integer, String>();
	private HashMap<Integer, String> signUpStatusNames = new HashMap<Integer, String>();
	private HashMap<Integer, String> cameraRollActionNames = new HashMap<Integer, String>();
	/**
	 * Open TimedEntry records, found by exact name. The list keeps insertion order, and
	 * saveEventLog relies on that order to keep the newest 200.
	 */
	private ArrayList<TimedEntry> pendingEvents = new ArrayList<TimedEntry>();
	private String targetId;
	
	/**
	 * Static, and assigned anew by each constructor call.
	 */
	private static AnalyticsTracker tracker = null;
	private static MediaAnalytics instance = null;
	
	private String deviceType;
	
	private String deviceClass;
	
	private String deviceId;
	
	private String webCategory;
	
	/**
	 * Code that createEvent stamps on new entries unless a purchase or promo flow overrides it,
	 * and that sign-out, sign-up and view reports read directly.
	 */
	private int origination;
	
	private boolean purchaseFlow;
	
	private boolean promoFlow;
	
	/**
	 * Stored as the subtype of each new entry, which later becomes its Trigger label, and read
	 * directly by reportDelete and reportGetMoreSpace.
	 */
	private int triggerSource;
	
	private String target;
	
	/**
	 * Sent with each Cloud_Upload report and zeroed by resetState.
	 */
	private int uploadsPerSession;
	
	private int sessionCount;
	
	/**
	 * Joined with the OS release string, so a release of "4.4" gives a platform value of "Android
	 * V4.4".
	 */
	private final String platformPrefix = "Android V";
	
	private final String otherPrefix = "Other_";

	private final String localPrefix = "Local_";
	
	private final String connectedPrefix = "Connected_";
	
	/**
	 * The tracker is built first, because setDeviceId and every report use it. The device checks
	 * run in order, so a device that reports both phone and TV is classed as a phone.
	 */
	private MediaAnalytics(Context context)
	{
		tracker = AnalyticsTracker.create(context, AppUtils.getMixpanelToken());
		pendingLabel = null;
		rebufferTime = 0;
		rebufferStart = 0;
		rebufferCount = 0;
		bufferTime = 0;
		bufferStart = 0;
		playbackStarted = false;
		// Passes the literal 6000L through to the tracker's session timeout as given.
		AnalyticsTracker.setSessionTimeout(context, 6000L);
		
		if (DeviceType.getInstance().isPhone()) 
		{
			setDeviceType("Android_SP");
			setDeviceClass("Smartphone");
		}
		else if (DeviceType.getInstance().isTv()) 
		{
			setDeviceType("Rawlings");			
			setDeviceClass("Living room device");
		} 
		else 
		{
			setDeviceType("Android_Tab");			
			setDeviceClass("Tablet");
		}
		
		// Codes 1 to 21 each have a label here, inserted out of numeric order. Any other value,
		// including 0, becomes "Unknown" in lookupName.
		triggerNames.put(1, "Tap");
		triggerNames.put(2, "Long_Press");
		triggerNames.put(3, "Tile_Menu_Play_From_Start");
		triggerNames.put(4, "Tile_ Menu_Resume_Playing");
		triggerNames.put(5, "Edit");
		triggerNames.put(6, "Video_Player");
		triggerNames.put(17, "Postroll");
		triggerNames.put(18, "Camera_Roll");
		triggerNames.put(19, "Play_Prerequsite");
		triggerNames.put(20, "Add_To_Collection");
		
		triggerNames.put(10, "Search_Result");
		triggerNames.put(12, "Server");
		triggerNames.put(13, "Settings");
		triggerNames.put(14, "Share");									
		triggerNames.put(15, "Upload");
		triggerNames.put(16, "First_Run");
		triggerNames.put(7, "Tile");
		triggerNames.put(8, "Tile_Menu");
		triggerNames.put(9, "Hero");
		triggerNames.put(11, "Action_Menu");
		triggerNames.put(21, "Empty_Collection_Button");
		
		// reportSignUpOrIn picks code 2 or 1 from the login type string.
		typeNames.put(2, "Facebook");
		typeNames.put(1, "Email");
		
		shareModeNames.put(1, "Mercury");
		shareModeNames.put(2, "Facebook");	
		shareModeNames.put(4, "Twitter");	
		shareModeNames.put(3, "YouTube");
		shareModeNames.put(5, "Email");
		shareModeNames.put(6, "Link");
		shareModeNames.put(7, "SMS");
		
		playStatusNames.put(1, "Play_Success");
		playStatusNames.put(2, "Wrong_Format");
		playStatusNames.put(3, "Fetch_Failure");
		playStatusNames.put(4, "User_Abort");
		playStatusNames.put(5, "Decode_Error");	
		playStatusNames.put(6, "Failed_to_Play");
		
		// These status codes are the same ones that the transfer reports switch on: 2 resumes, 3
		// pauses, 7 waits, 4 succeeds, and 5 or 6 end the transfer.
		uploadStatusNames.put(4, "Success");
		uploadStatusNames.put(3, "Paused");		
		uploadStatusNames.put(2, "Resumed");
		uploadStatusNames.put(5, "User_Abort");
		uploadStatusNames.put(6, "Network_Error");
		uploadStatusNames.put(0, "Not_Started");
		uploadStatusNames.put(7, "Waiting");
		
		downloadStatusNames.put(4, "Success");
		downloadStatusNames.put(3, "Paused");	
		downloadStatusNames.put(5, "User_Abort");
		downloadStatusNames.put(6, "Network_Error");
		
		shareStatusNames.put(4, "Success");
		shareStatusNames.put(5, "User_Abort");
		shareStatusNames.put(6, "Network_Error");
		shareStatusNames.put(8, "Other_Error");
		
		// The codes that getStatusFromException returns (2, 3 and 4) are keys of this table.
		signUpStatusNames.put(1, "Success");
		signUpStatusNames.put(2, "Network_Error");	
		signUpStatusNames.put(3, "Input_Value");
		signUpStatusNames.put(4, "Server_Error");
		
		cameraRollActionNames.put(1, "Cancel");	
		cameraRollActionNames.put(2, "Upload");
		cameraRollActionNames.put(3, "Share");
		
		// Restores entries that an earlier resetState saved, replacing the list that was just
		// initialised.
		loadEventLog();
	}
	
	/**
	 * Runs only when AppConfig.notAmazonDevice is true. reportVideoPlay calls it after a status-1
	 * play.
	 */
	private void logSignificantEvent()
	{
		if (AppConfig.notAmazonDevice)
		{
			Apptentive.logSignificantEvent(App.getInstance().getActivity());
		}
	}
	
	@SuppressWarnings("unchecked")
	private synchronized void loadEventLog()
	{
		Context context = App.getInstance();
		ObjectInputStream ois = null;
		try	
		{
			ois = new ObjectInputStream(context.openFileInput("event_log"));
		}
		catch (Exception ex)
		{
			return;
		}
		
		int version = -1;
		try	
		{
			// If this read fails, version stays at -1, which fails the check below and discards
			// the file.
			version = ois.readInt();
		}
		catch (IOException ex) {}
		
		if (version != 1)
		{
			try { ois.close(); } catch (IOException ex) {}
			context.deleteFile("event_log");
			return;
		}
		
		// Entries already pending in memory are replaced, not merged.
		pendingEvents.clear();
		
		try	
		{
			int nevents = ois.readInt();
			long now = System.currentTimeMillis();
			for (int i = 0; i < nevents; i++)
			{
				// The 30-day limit is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is beyond
				// int range, so the L suffix keeps the product in long arithmetic.
				TimedEntry event = (TimedEntry) ois.readObject();
				// keep only events younger than 30 days
				if (now - event.getCreatedAt() < 30L * 24 * 60 * 60 * 1000)
					pendingEvents.add(event);
			}
		}
		catch (Exception ex)
		{
			// A read failure partway through keeps the entries that were already added.
			ex.printStackTrace();
		}
		
		try { ois.close(); } catch (IOException ex) {}
		context.deleteFile("event_log");
	}
	
	private String getDeviceType()
	{
		return deviceType;
	}
	
	private String getDeviceClass()
	{
		return deviceClass;
	}
	
	/**
	 * Playback timing state uses SystemClock.elapsedRealtime. markBufferEvent opens intervals,
	 * updatePlaybackTimers closes them, and reportVideoPlay reads the totals and then clears them
	 * through resetPlaybackTimers.
	 */
	private long rebufferTime = 0;
	private long rebufferStart = 0;
	private long rebufferCount = 0;
	private long bufferTime = 0;
	private long bufferStart = 0;
	private boolean playbackStarted = false;
	
	/**
	 * Called after each Video_Play report, so the next play starts its buffer and rebuffer counts
	 * from zero.
	 */
	private synchronized void resetPlaybackTimers()
	{
		rebufferTime = 0;
		rebufferStart = 0;
		rebufferCount = 0;
		bufferTime = 0;
		bufferStart = 0;
		playbackStarted = false;
	}
	
	/** 
	 * returns status to be reported for an exception when 
	 * signing in or signing up
	 */
	public static int getStatusFromException(Exception ex) 
	{
		// The default of 2 (Network_Error in signUpStatusNames) covers null input, any exception
		// that is not a ServiceException, and any unlisted code. The listed codes give 4
		// (Server_Error) or 3 (Input_Value).
		int status = 2;
		if (ex != null)
		{
			if (ex instanceof ServiceException) 
			{				
				switch(((ServiceException)ex).getCode()) 
				{
					case 8040300:
					case 7000000:
						status = 4;
						break;
					case 8040100:
					case 8040400:
					case 7040900:
					case 7040002:
					case 7040001:
						status = 3;
						break;
					default: 
						break;
				}				
			} 
			else 
			{				
				AppLog.debug("RP-Other", "wrong exception type passed to function defineEventStatusOnSignInUp ex : " + ex.getMessage());
			}
		}
		return status;	
	}

	/**
	 * Shared fallback for every code table. A missing key yields "Unknown" and never null.
	 */
	private String lookupName(int code, HashMap<Integer, String> names)
	{
		String name = names.get(code);
		if (name == null)
			name = "Unknown";
		return name;
	}
	
	private String formatSize(long size)
	{
		// size/1024 is long division done before the cast, so the fraction is always .00. For
		// example, 1536 bytes gives 1 and prints as "1.00". String.format uses the default locale,
		// so the decimal separator can differ.
		return String.format("%.2f", (double)(size/1024));
	}
	
	/**
	 * Items with flag 0x400 or 0x200 always report code 1 for all three parts, which gives
	 * "MP4-H264-AAC". Other items use their own codes, so container 5, video 1 and audio 2 give
	 * "MKV-H264-MP3".
	 */
	private String formatMediaFormat(MediaItem mediaItem)
	{
		String fileType;
		String videoCodec;
		String audioCodec;
		
		if ((mediaItem.getDeviceKind() & 0x400) != 0)
		{
			fileType = getFileTypeName(1);
			videoCodec = getVideoCodecName(1);
			audioCodec = getAudioCodecName(1);
		}
		else if ((mediaItem.getDeviceKind() & 0x200) != 0)
		{
			fileType = getFileTypeName(1);
			videoCodec = getVideoCodecName(1);
			audioCodec = getAudioCodecName(1);
		}
		else
		{
			fileType = getFileTypeName(mediaItem.getContainerFileType());
			videoCodec = getVideoCodecName(mediaItem.getVideoCodecs());
			audioCodec = getAudioCodecName(mediaItem.getAudioCodecs());
		}
		
		// Codes that match no case, including combined bit masks such as 3, come back null and are
		// written as "unknown".
		fileType = fileType == null ? "unknown" : fileType;
		videoCodec = videoCodec == null ? "unknown" : videoCodec;
		audioCodec = audioCodec == null ? "unknown" : audioCodec;
		
		return fileType + "-" + videoCodec + "-" + audioCodec;
	}
	
	@SuppressWarnings("unchecked")
	private String summarizeSource(List<MediaLibraryItem> items)
	{
		// check is empty
		if (items == null || items.size() == 0)
			return "Null";
		
		int cameraRoll = 0;
		int download = 0;
		int other = 0;
		int phone = 0;
		int computer = 0;
		int sandisk = 0;
		int cloud = 0;
		int facebook = 0;
		int sharedWithMe = 0;
		
		for (MediaLibraryItem i : items)
		{
			// A group adds its whole item count to cloud instead of being inspected.
			if (i instanceof MediaItemGroup)
			{
				// group content is counted as cloud items
				cloud += ((MediaItemGroup)i).getItemCount();
				continue;
			}
		
			// Every entry that is not a group is cast to MediaItem; any other MediaLibraryItem type
			// throws ClassCastException.
			MediaItem item = (MediaItem)i;
			int deviceKind = item.getDeviceKind();
			int localLocation = item.getLocalFileLocation();
			
			// The first matching test wins, so a shared-with-me item that also has the cloud bit
			// counts only as shared.
			if ((item.getShareState() & 4) != 0)
				++sharedWithMe;
			else if ((deviceKind & 8) != 0)
				++cloud;
			else if ((deviceKind & 3) != 0)
			{				
				if ((localLocation & 8) != 0)
					++cameraRoll;
				else if ((localLocation & 2) != 0)
					++download;
				else
					++other;
			}
			else if ((deviceKind & 0x10) != 0)
				++phone;
			else if ((deviceKind & 4) != 0)
				++computer;
			else if ((deviceKind & 0x200) != 0)
				++facebook;
			else if ((deviceKind & 0x20) != 0)
				++sandisk;
		}
		
		// TreeMap iterates its keys alphabetically, starting with "Cloud", which the tie rule
		// below depends on.
		SortedMap<String, Integer> map = new TreeMap<String, Integer>();
		map.put("Local_Camera", cameraRoll);
		map.put("Local_Download", download);
		map.put("Local_Other", other);
		map.put("Connected_Mobile", phone);
		map.put("Connected_PC", computer);
		map.put("Connected_SanDisk", sandisk);
		map.put("Cloud", cloud);	
		map.put("Facebook", facebook);
		map.put("Shared_with_me", sharedWithMe);
		
		// The comparison is strict, so on a tie the alphabetically earlier key wins. With Cloud 2
		// and Local_Camera 2 the result is "Cloud", and a list in which no item matches anything
		// also yields "Cloud".
		String top = map.firstKey();
		for (String key : map.keySet())
		{
			if (map.get(key) > map.get(top))
				top = key;
		}
		return top;
	}
	
	/**
	 * The first call builds the instance under the class lock, and that build also loads the saved
	 * event log.
	 */
	public static synchronized MediaAnalytics getInstance()
	{
		if (instance == null)
			instance = new MediaAnalytics(App.getInstance());
		
		return instance;
	}
	
	/**
	 * Only JSONException is caught. The Action value comes from one of the five public purchase
	 * wrappers below.
	 */
	private void reportPurchase(String action, String productId)
	{
		try
		{			
			JSONObject params = new JSONObject();
			params.put("Action", action);
			params.put("Product_Id", productId);			
			addCommonFields(params);
			tracker.track("Purchase", params);
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
		}		
	}

	
	/**
	 * Creates one Share record per item, or reuses the pending one, under the name that reportShare
	 * later looks up, so the recipient count reaches that report.
	 */
	public static synchronized void reportShareRecipients(Set<MediaItem> media, String eventLabel, int recipients, String linkKey)
	{
		if (media == null)
			return;
		
		for (MediaItem item : media)
		{
			String itemId = item.getItemId();
			// The name must match the one that reportShare builds from the same item and linkKey.
			// createEvent returns null when that name is already pending, and then the existing
			// entry is looked up and updated instead.
			TimedEntry event = getInstance().createEvent(itemId + "Share_" + linkKey);
			if (event == null)
				event = getInstance().findEvent(itemId + "Share_" + linkKey);
			event.putExtra("Total_Recipients", recipients);
		}
		
	}
	
	private String pendingLabel = null;	
	
	/**
	 * Device fields go in first, then revenue fields. Both use put, so they overwrite any caller
	 * keys of the same name.
	 */
	private void addCommonFields(JSONObject json)
	{
		addDeviceFields(json);
		addRevenueFields(json);
	}
	
	private static String formatDuration(long millis) 
	{
		 // Hours are taken modulo 24, so a duration of more than a day wraps. 3,725,000 ms gives
		 // "01:02:05", and 90,000,000 ms (25 hours) gives "01:00:00".
		 Integer hr = (int) (TimeUnit.MILLISECONDS.toHours(millis) % TimeUnit.DAYS.toHours(1));
		 Integer min = (int) (TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1));
		 Integer sec = (int) (TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));

		 return String.format("%02d:%02d:%02d", hr, min, sec);     
	}
	
	/**
	 * Returns the label of the first matching test, checked in this order: share state, local,
	 * phone, PC, the 0x20 bit, cloud, 0x200, then 0x400. A non-external 0x400 item needs
	 * setWebCategory to have been given a non-null value, because category.equals is called on it.
	 */
	private String getSourceName(MediaItem item)
	{			
		int deviceKind = item.getDeviceKind();
		int localLocation = item.getLocalFileLocation();
		String source;
		
		if ((item.getShareState() & 4) != 0)
			source = "Shared_with_me";
		else if ((deviceKind & 3) != 0)
		{				
			if ((localLocation & 8) != 0)
				source = "Local_Camera";
			else if ((localLocation & 2) != 0)
				source = "Local_Download";
			else
				source = "Local_Other";
		}
		else if ((deviceKind & 0x10) != 0)
			source = "Connected_Mobile";
		else if ((deviceKind & 4) != 0)
			source = "Connected_PC";
		else if ((deviceKind & 0x20) != 0)
			source = "Connected_SanDisk";
		else if ((deviceKind & 8) != 0)
			source = "Cloud";
		else if ((deviceKind & 0x200) != 0)
			source = "Facebook";
		else if ((deviceKind & 0x400) != 0)
		{
			if (item.isExternal())
				source = "Web_Bookmarks";
			else
			{
				String category = getWebCategory();
				if (category.equals("__DAILY_VIDEOS"))
					source = "Web_DailyTop5";
				else if (category.equals("__NEW_AND_POPULAR"))
					source = "Web_New&Popular";
				else if (category.equals("__SPORTS"))
					source = "Web_SportsVideos";
				else if (category.equals("__ENTERTAINMENT"))
					source = "Web_Entertainment";
				else if (category.equals("__MUSIC"))
					source = "Web_MusicVideos";
				else if (category.equals("__NEWS_AND_POLITICS"))
					source = "News & Politics";
				else
					source = "Web_Other";
			}
		}
		else
			source = "Unknown";
		
		return source;
	}
	
	/**
	 * Saves and clears pending entries through resetState. Any exception, including one from
	 * building the instance, is swallowed.
	 */
	public static void endSession()
	{
		try
		{
			getInstance().resetState();
		}
		catch (Exception ex){}
	}
	
	/**
	 * Errors are only printed, so any fields put before a failure stay in the payload.
	 */
	private void addDeviceFields(JSONObject json)
	{
		try
		{
			json.put("app", getAppVersion());			
			json.put("device_type", getDeviceType());
			json.put("device_class", getDeviceClass());
			json.put("platform", platformPrefix + Build.VERSION.RELEASE);
			json.put("device_ID", getDeviceId());
			json.put("user_guid", getUserGuid());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private String getVideoResolution(MediaItem mediaItem)
	{
		return mediaItem.getVideoWidth() + "x" + mediaItem.getVideoHeight();
	}

	public static synchronized void recreateInstance()
	{
		// The new instance reloads pending entries only from the saved file, so entries held in
		// memory by the old instance are not carried over unless they were saved first.
		instance = new MediaAnalytics(App.getInstance());
	}
	
	private void addRevenueFields(JSONObject json)
	{
		try
		{
			// Always an empty string. account_ID repeats the same guid as user_guid.
			json.put("accumulated_revenue_direct", "");
			json.put("account_ID", getUserGuid());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private String getFileTypeName(int chosen)
	{
		// Codes missing from the switch return null, which formatMediaFormat replaces with
		// "unknown".
		String result = null;
		switch (chosen)
		{
			case 1:
				result = "MP4";
				break;
			case 2:
				result = "MOV";
				break;
			case 4:
				result = "AVI";
				break;
			case 5:
				result = "MKV";
				break;
			case 6:
				result = "FLV";
				break;			
			case 9:
				result = "RM";
				break;
			case 10:
				result = "WMV";
				break;
			case 11:
				result = "MPEGPS";
				break;
			case 13:
				result = "MPEGRAW";
				break;
			case 8:
				result = "TS";
				break;
			case 3:
				result = "DMF";
				break;
			case 12:
				result = "WEBM";
				break;
			case -1:
				result = "OTHER";
				break;
			case 0:
				result = "UNKNOWN";
		}
		
		return result;
	}
	
	private String getVideoCodecName(int chosen)
	{
		// Matches single values only. A bit mask that combines codes, such as 3, returns null.
		String result = null;
		switch (chosen)
		{
			case 1:
				result = "H264";
				break;			
			case 2:
				result = "MPEG4";
				break;
			case 16:
				result = "RV20";
				break;
			case 32:
				result = "RV30";
				break;
			case 64:
				result = "RV40";
				break;
			case 128:
				result = "WMV1";
				break;
			case 256:
				result = "WMV2";
				break;
			case 512:
				result = "WMV3";
				break;
			case 1024:
				result = "WVC1";
				break;
			case 2048:
				result = "MP43";
				break;
			case 4096:
				result = "DIV2";
				break;
			case 8:
				result = "WebM";
				break;
			case 4:
				result = "VP6";
				break;
			case 16384:
				result = "OTHER";
				break;
			case 0:
				result = "NONE";
				break;
			case -1:
				result = "ANY";
		}
		
		return result;
	}
	
	private String getAudioCodecName(int chosen)
	{
		String result = null;
		switch (chosen)
		{
			case 1:
				result = "AAC";
				break;			
			case 2:
				result = "MP3";
				break;
			case 4:
				result = "AC3";
				break;
			case 64:
				result = "Atrc";
				break;
			case 16:
				result = "Cook";
				break;
			case 8:
				result = "Raac";
				break;
			case 128:
				result = "Ralf";
				break;
			case 32:
				result = "Sipr";
				break;
			case 256:
				result = "161";
				break;
			case 512:
				result = "162";
				break;
			case 16384:
				result = "OTHER";
				break;
			case 0:
				result = "NONE";
				break;
			case -1:
				result = "ANY";
		}
		
		return result;
	}
	
	/**
	 * Bits are tested in order, so a value carrying both 0x10 and 4 reports Connected_Mobile. A
	 * value with none of the three bits falls to the last label.
	 */
	private String getConnectionName(int connType)
	{
		String result;
		
		if ((connType & 0x10) != 0)
			result = "Connected_Mobile";		
		else if  ((connType & 4) != 0)
			result = "Connected_PC";
		else if ((connType & 0x20) != 0)
			result = "Connected_SanDisk";
		else
			result = "Connected__Other";
		
		return result;
	}
	
	private String getOriginationName(int chosen)
	{
		String result;
		// Code 3 has no case and reports "Unknown". createEvent forces codes 8 and 9 for the
		// purchase and promo flows.
		switch (chosen)
		{
			case 0:
				result = "Collection";
				break;
			case 1:
				result = "Recent";
				break;
			case 2:
				result = "First_Run";
				break;
			case 4:
				result = "Shared";
				break;
			case 5:
				result = "Videos";
				break;
			case 6:
				result = "Web";
				break;
			case 7:
				result = "Settings";
				break;
			case 8:
				result = "Video_Player";
				break;
			case 9:
				result = "Camera_Roll";
				break;
			case 10:
				result = "Shared_By_Me";
				break;
			case 11:
				result = "Shared_To_Me";
				break;
			case 12:
				result = "Facebook";
				break;
			case 13:
				result = "Bookmarks";
				break;
			case 14:
				result = "Empty_Collection";
				break;
			default:
				result = "Unknown";
				break;
		}
		
		return result;
	}
		
	/**
	 * Maps result statuses from recordStreamInfo. Status 0 is local playback, for which
	 * recordStreamInfo records no network details.
	 */
	private static String getStreamTypeName(int chosen)
	{
		String result;
		switch (chosen)
		{
			case 1:
				result = "HLS";
				break;			
			case 2:
				result = "PD";
				break;			
			case 3:
				result = "HLS_Live";
				break;
			case 0:
				result = "Local";
				break;
			default:
				result = "Other";
				break;
		}
		
		return result;
	}
	
	/**
	 * When the cloud device under id "RPCLOUD" has a manager with an email, that email goes to
	 * Apptentive before the rating check. Each link of the chain is null-checked.
	 */
	public static void showRatingFlow()
	{
		if (AppConfig.notAmazonDevice)
		{
			CloudDevice device = (CloudDevice)DeviceManager.getInstance().getDeviceById("RPCLOUD");
			if (device != null && device.getManager() != null && device.getManager().getEmail() != null)
			{
				Apptentive.setInitialUserEmail(App.getInstance().getActivity(), device.getManager().getEmail());
			}
			Apptentive.showRatingFlowIfConditionsAreMet(App.getInstance().getActivity());
		}
	}
		
	// device type defined at app run time and never changes
	private void setDeviceType(String type) 
	{
		deviceType = type;
	}
	
	private void setDeviceClass(String type) 
	{
		deviceClass = type;
	}
	
	public static String getAppVersion() 
	{
		App app = App.getInstance();
		
		String appVersion = "";
		try
		{
			// If the package is not found, the version stays empty and the result is just "Android
			// ". A found version such as 1.2 gives "Android 1.2".
			appVersion = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName.toString();
		} 
		catch (PackageManager.NameNotFoundException ex) 
		{
			AppLog.error("RP-Other", "Unable to get the package name!");
		}
		
		return "Android " + appVersion;
	}
	
	/**
	 * Maps the caller's mode string to a label: "Contacts" maps to Email, and the two link modes
	 * map to Link and SMS. A null, empty or unmatched mode returns "UNKNOWN MODE".
	 */
	private String getShareMode(String mode)
	{
		if (mode != null && !mode.isEmpty()) 
		{
			if (mode.equals("Contacts"))
				return shareModeNames.get(5);
			else if (mode.equals("Facebook"))
				return shareModeNames.get(2);
			else if (mode.equals("Twitter"))
				return shareModeNames.get(4);
			else if (mode.equals("SHARE_LINK"))
				return shareModeNames.get(6);
			else if (mode.equals("SMS_SHARE_LINK"))
				return shareModeNames.get(7);
		}
		
		return "UNKNOWN MODE";
	}
	
	/**
	 * Reads the mobile network entry, not the active network, so the result can name a mobile
	 * subtype while Wi-Fi is in use.
	 */
	public static String getNetworkSubtype()
	{
		String type = "Unknown";
		ConnectivityManager connectivityManager = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null)
		{
			NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (networkInfo != null && networkInfo.isAvailable())
				type = networkInfo.getSubtypeName() != null ? networkInfo.getSubtypeName() : "Unknown";
		}
		
		return type;
	}
	
	/**
	 * Wi-Fi gives "WiFi" and mobile gives its subtype name. Any other active type, or no active
	 * network, leaves "Unknown".
	 */
	public static String getActiveNetworkType()
	{
		String type = "Unknown";
		ConnectivityManager connectivityManager = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null)
		{
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null)
			{
				int net = networkInfo.getType();

				if (net == ConnectivityManager.TYPE_WIFI)
					type = "WiFi";
				else if (net == ConnectivityManager.TYPE_MOBILE)
					type = networkInfo.getSubtypeName();
			}
		}
		
		return type;
	}
	
	/**
	 * Reports only whether the mobile network is connected. A missing manager or missing mobile
	 * info gives false.
	 */
	public static boolean isNetworkConnected()
	{
		ConnectivityManager connectivityManager
			= (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
	
		return (connectivityManager == null || connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null) 
				? false : connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
	}
	
	/**
	 * Adds the time since the last rebuffer start if one is open. It does not clear rebufferStart.
	 */
	public synchronized void accumulateRebuffer()
	{
		if (rebufferStart != 0)
			rebufferTime += SystemClock.elapsedRealtime() - rebufferStart;
	}
	
	/**
	 * For example, while setTrigger(5) is in effect, setOrigination(0) leaves the previous
	 * origination in place.
	 */
	public synchronized void setOrigination(int value)
	{
		// empty collection and collection origination are only taken when no trigger is set
		if (value == 14 || value == 0)
		{
			if (getTrigger() == 0)
			{
				origination = value;
			}
		}
		else
			origination = value;
	}
	
	/**
	 * The two codes are passed in rather than read from state. reportSignOutDefault supplies the
	 * current origination.
	 */
	public synchronized void reportSignOut(int trigger, int origination)
	{
		JSONObject params = new JSONObject();
		try
		{
			params.put("Origination", getOriginationName(origination));
			params.put("Trigger", lookupName(trigger, triggerNames));
			addCommonFields(params);
			tracker.track("Sign_Out", params);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Action codes 1 to 3 map to Cancel, Upload and Share, and any other code reports "Unknown".
	 */
	public synchronized void reportCameraRoll(int selected, int user_media, int action)
	{
		JSONObject params = new JSONObject();
		try
		{
			params.put("Camera_Video_Found", user_media);
			params.put("Camera_Video_Selected", selected);
			params.put("Camera_Roll_Action", lookupName(action, cameraRollActionNames));
			addCommonFields(params);
			tracker.track("Camera_Roll", params);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public synchronized void reportDownload(MediaItem item, int status)
	{
		// This name must match the one given earlier to markTransferStart or createEvent. Without
		// such an entry the call does nothing.
		String eventId = item.getItemId() + "DOWNLOAD" + item.getSourceId();
		TimedEntry event = findEvent(eventId);
		if (event != null)
		{
			switch (status)
			{
				// Resume and waiting are never tracked. Pause is tracked once and keeps the entry,
				// and success, abort or error are tracked and then end the entry. For example, a
				// pause followed by a success sends two DOWNLOAD events.
				case 2:
					event.markResume();
					event.resumeTimer();
					return;
				case 3:
					// Skipping when the entry is already waiting or paused stops a second Paused
					// event and a second timer pause.
					if (event.getState() != 7 && event.getState() != 3)
					{
						event.markPause();
						event.pauseTimer();
					}
					else
						return;
					break;
				case 7:
					// Waiting applies only to an entry still in its initial state 0.
					if (event.getState() == 0)
					{
						event.setState(7);
						event.pauseTimer();
					}
					return;	
				case 4:
					event.markPause();
					break;
				case 5:
				case 6:
					if (event.getState() == 7)
						event.resumeTimer();
					else
						event.markPause();
					break;
				default:
					return;
			}
			
			// The new state is stored before tracking, so a later pause or wait sees it.
			event.setState(status);
			JSONObject params = new JSONObject();
			try
			{
				params.put("Origination", getOriginationName(event.getType()));
				params.put("Source", getSourceName(item));			
				params.put("Trigger", lookupName(event.getSubtype(), triggerNames));
				params.put("Format", formatMediaFormat(item));
				params.put("Size", formatSize(item.getFileSize()));
				params.put("Active_Download_Time", TimeUnit.MILLISECONDS.toSeconds(event.getElapsedMillis()));			
				// The whole seconds of each value are truncated separately and then added, so
				// 1,900 ms and 2,900 ms give 1 + 2 = 3.
				params.put("Total_Download_Time", TimeUnit.MILLISECONDS.toSeconds(event.getElapsedMillis()) + TimeUnit.MILLISECONDS.toSeconds(event.getActiveMillis()));
				params.put("Status", lookupName(status, downloadStatusNames));
				addCommonFields(params);
				tracker.track("DOWNLOAD", params);
			}
			catch (Exception ex)
			{
				// Setting status to 0 here makes the check below remove the entry after a failed
				// report.
				status = 0;
				ex.printStackTrace();
			}
			
			// Status 2 has already returned above, so in practice only a tracked pause keeps the
			// entry.
			if (status != 3 && status != 2)
			removeEvent(event);
		}
	}

	/**
	 * Follows the same status rules as reportDownload. The entry name here has no source id, and
	 * the payload adds bearer, percent and error code fields.
	 */
	public synchronized void reportCloudUpload(MediaItem item, int status,
			long size, int loggedErrorCode) 
	{
		String eventId = item.getItemId() + "Cloud_Upload";
		TimedEntry event = findEvent(eventId);
		if (event != null)
		{
			switch (status)
			{
				case 2:					
					event.markResume();
					event.resumeTimer();					
					return;
				case 3:
					if (event.getState() != 7 && event.getState() != 3)
					{					
						event.markPause();
						event.pauseTimer();
					}
					else
						return;
					break;
				case 7:
					if (event.getState() == 0)
					{
						event.setState(7);
						event.pauseTimer();
					}
					return;	
				case 4:
					event.markPause();
					break;
				case 5:
				case 6:
					if (event.getState() == 7)
						event.resumeTimer();
					else
						event.markPause();
					break;
				default:
					return;
			}

			event.setState(status);
			JSONObject params = new JSONObject();
			try
			{
				params.put("Origination", getOriginationName(event.getType()));
				params.put("Source", getSourceName(item));			
				params.put("Trigger", lookupName(event.getSubtype(), triggerNames));
				params.put("Format", formatMediaFormat(item));
				params.put("Size", formatSize(item.getFileSize()));
				params.put("Active_Upload_Time", TimeUnit.MILLISECONDS.toSeconds(event.getElapsedMillis()));			
				params.put("Total_Upload_Time", TimeUnit.MILLISECONDS.toSeconds(event.getElapsedMillis()) + TimeUnit.MILLISECONDS.toSeconds(event.getActiveMillis()));
				params.put("Uploads_Per_Session", getUploadsPerSession());
				params.put("Status", lookupName(status, uploadStatusNames));
				params.put("Bearer", getActiveNetworkType());
				// For example, 512 of 2048 bytes gives "25.00". A file size of zero or less
				// reports "0.00" and avoids the division.
				params.put("Percent_Uploaded", String.format("%.2f", item.getFileSize() > 0 ? size * 100.0 / item.getFileSize() : 0.0));
				params.put("Status_Code", loggedErrorCode);
				addCommonFields(params);
				tracker.track("Cloud_Upload", params);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				status = 0;
			}
			
			if (status != 3 && status != 2)
				removeEvent(event);
		}
	}

	/**
	 * Uses the same switch as the other transfers, but it never stores the new state, and it
	 * removes the entry after any tracked status, including a pause.
	 */
	public synchronized void reportSendTo(MediaItem item, int status, String devId, int connectionType)
	{
		String eventId = item.getItemId() + "Send_To" + devId;
		TimedEntry event = findEvent(eventId);
		if (event != null)
		{
			switch (status)
			{
				case 2:
					event.markResume();
					event.resumeTimer();
					return;
				case 3:
					if (event.getState() != 7 && event.getState() != 3)
					{
						event.markPause();
						event.pauseTimer();
					}
					else
						return;
					break;
				case 7:
					if (event.getState() == 0)
					{
						event.setState(7);
						event.pauseTimer();
					}
					return;	
				case 4:
					event.markPause();
					break;
				case 5:
				case 6:
					if (event.getState() == 7)
						event.resumeTimer();
					else
						event.markPause();
					break;
				default:
					return;
			}

			JSONObject params = new JSONObject();
			try
			{
				params.put("Origination", getOriginationName(event.getType()));
				params.put("Source", getSourceName(item));	
				params.put("Destination", getConnectionName(connectionType));
				params.put("Trigger", lookupName(event.getSubtype(), triggerNames));
				params.put("Status", lookupName(status, uploadStatusNames));
				addCommonFields(params);
				tracker.track("Send_To", params);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}

			removeEvent(event);
		}
	}

	public synchronized void reportVideoPlay(MediaItem item,
			URL url,
			long video_duration,
			int status)
	{
		// Finds the entry by playback id, not item id, and so must match the name used when the
		// play entry was created.
		TimedEntry event = findEvent(item.getPlaybackId() + "Video_Play");
		if (event != null)
		{					
			// Starts from the entry's stored properties, which carries values such as Delivery and
			// Bearer set by recordStreamInfo into the payload.
			JSONObject params = new JSONObject(event.getProperties());
			try
			{
				params.put("Origination", getOriginationName(event.getType()));
				params.put("Source", getSourceName(item));	
				params.put("Trigger", lookupName(event.getSubtype(), triggerNames));
				String target = getTarget();
				params.put("Target", target);
				// Target_Id is added only for this one target value.
				if ("Chromecast".equals(target))
				{
					params.put("Target_Id", getTargetId());
				}
				params.put("Format", formatMediaFormat(item));
				params.put("Content_Length", item.getContentLength());
				params.put("Video_Res", getVideoResolution(item));
				params.put("Video_Play_Time", formatDuration(video_duration));
				
				// Runs before the read below, so an open rebuffer interval is counted.
				accumulateRebuffer();
				
				params.put("Buffer_Time", bufferTime);
				params.put("Rebuffer_Time", rebufferTime);
				params.put("Rebuffer_Count", rebufferCount);
				
				// a play that never started is reported as an abort
				if (!playbackStarted && status == 1)
					params.put("Status", "User_Abort");
				else
					params.put("Status", lookupName(status, playStatusNames));
				
				addCommonFields(params);
				tracker.track("Video_Play", params);
				
				// This runs for every status 1, even when the Status field was rewritten to
				// User_Abort above.
				if (status == 1)
					logSignificantEvent();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			// Runs after the try block, so timers are cleared and the entry removed even when
			// building the payload fails.
			resetPlaybackTimers();
			removeEvent(event);
		}
	}

	public synchronized void reportShare(MediaItem item,
			String shareMode,
			int totalRecipients,
			int members,
			boolean isEncrypted,
			int status,
			String linkKey)
	{		 
		if (item == null)
			return;
		
		TimedEntry event = findEvent(item.getItemId() + "Share_" + linkKey);
		if (event != null)
		{			
			JSONObject params = new JSONObject();
			try
			{
				params.put("Source", getSourceName(item));
				params.put("Origination", getOriginationName(event.getType()));
				params.put("Mode", getShareMode(shareMode));
				params.put("Trigger", lookupName(event.getSubtype(), triggerNames));
				params.put("Size", formatSize(item.getFileSize()));
				params.put("Content_Length", item.getContentLength());
				params.put("Status", lookupName(status, shareStatusNames));
				params.put("Captioned", isEncrypted);
				
				// The recipient count stored by reportShareRecipients is used only when the mode
				// resolves to the Email label, which happens for the "Contacts" mode. Every other
				// mode reports 0.
				if (params.get("Mode").equals(shareModeNames.get(5)))
				{
					params.put("Total_Recipients", event.getExtra("Total_Recipients"));
				}
				else
					params.put("Total_Recipients", 0);
						
				addCommonFields(params);
				tracker.track("Share", params);				
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
			removeEvent(event);
		}
	}
	
	public synchronized void recordStreamInfo(MediaItem item, MediaUpdateResult result)
	{
		// Must run while the play entry is pending, before reportVideoPlay removes it. Otherwise
		// nothing is recorded.
		TimedEntry event = findEvent(item.getPlaybackId() + "Video_Play");
		if (event != null)
		{
			event.putExtra("Delivery", getStreamTypeName(result.getStatus()));
			// Local delivery (status 0) records only Delivery, with no bearer, operator or
			// bitrate.
			if (result.getStatus() == 0)
				return;
			
			if (MediaAnalytics.isNetworkConnected())
			{
				event.putExtra("Bearer", MediaAnalytics.getNetworkSubtype());
				TelephonyManager manager = (TelephonyManager)App.getInstance().
						getSystemService(Context.TELEPHONY_SERVICE);
				// CDMA phones report "Unknown" as the operator instead of the network operator
				// name.
				if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
					event.putExtra("Operator", manager.getNetworkOperatorName());
				else
					event.putExtra("Operator", "Unknown");
			}
			
			event.putExtra("Max_Bitrate", result.getFlags());
		}
	}
	
	public synchronized void setWebCategory(String category)
	{
		webCategory = category;
	}
	
	/**
	 * The caller supplies the full entry name. Source is the most common bucket among items, as
	 * computed by summarizeSource.
	 */
	public synchronized void reportCreateCollection(String key, List<MediaLibraryItem> items,
			int status)
	{
		TimedEntry event = findEvent(key);
		if (event != null)
		{
			JSONObject params = new JSONObject();
			try
			{
				params.put("Origination", getOriginationName(event.getType()));
				params.put("Trigger", lookupName(event.getSubtype(), triggerNames));
				params.put("Source", summarizeSource(items));
				params.put("Status", lookupName(status, shareStatusNames));
				addCommonFields(params);
				tracker.track("Create_Collection", params);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
			removeEvent(event);
		}
	}
	
	/**
	 * The caller's JSONObject is modified in place by addCommonFields before tracking.
	 */
	public synchronized void reportEvent(String event_id, JSONObject params)
	{
		try		
		{
			addCommonFields(params);			
			tracker.track(event_id, params);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public synchronized void removeEvent(TimedEntry event)
	{
		// Removes the first element that equals the entry. An entry that is not in the list is
		// ignored.
		pendingEvents.remove(event);
	}
	
	public synchronized void setPurchaseFlow(boolean enabled)
	{
		purchaseFlow = enabled;
	}
	
	public synchronized void reportSignUp(boolean isFb, String type, int status)
	{
		reportSignUpOrIn(isFb, type, status, "Sign_Up");
	}

	/**
	 * A social login forces origination 2 and trigger 16, which both read First_Run. Other logins
	 * use the current origination and trigger source. type must be non-null, because equals is
	 * called on it outside the try block.
	 */
	public synchronized void reportSignUpOrIn(boolean isFb, String type, int status, String method) 
	{
		int origination, trigger;
		
		if (isFb) 
		{
			origination = 2;
			trigger = 16;
		}
		else
		{
			origination = getOrigination();
			trigger = getTriggerSource();
		}
		
		int typeCode = type.equals("dev.co.login.via.fb") ? 
				2 : 1;
		JSONObject params = new JSONObject();
		try
		{
			params.put("Origination", getOriginationName(origination));
			params.put("Type", lookupName(typeCode, typeNames));
			params.put("Status", lookupName(status, signUpStatusNames));
			params.put("Trigger", lookupName(trigger, triggerNames));
			addCommonFields(params);
			tracker.track(method, params);						
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}		
	}
	
	public synchronized void setTrigger(int value)
	{
		trigger = value;
	}

	/**
	 * Unlike the other item reports, this one sends no Trigger.
	 */
	public synchronized void reportUnshare(MediaItem item, int status) 
	{
		TimedEntry event = findEvent(item.getItemId() + "Unshare");
		if (event != null)
		{	
			JSONObject params = new JSONObject();
			try
			{
				params.put("Origination", getOriginationName(event.getType()));
				params.put("Source", getSourceName(item));		
				params.put("Status", lookupName(status, shareStatusNames));				
				addCommonFields(params);
				tracker.track("Unshare", params);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
			removeEvent(event);
		}
	}
	
	public synchronized void setTarget(String platform)
	{
		target = platform;
	}
	
	public synchronized void reportAddToCollection(String label, List<MediaLibraryItem> items,
			int status)
	{
		TimedEntry event = findEvent(label);
		if (event != null)
		{
			JSONObject params = new JSONObject();
			try
			{
				params.put("Origination", getOriginationName(event.getType()));
				params.put("Trigger", lookupName(event.getSubtype(), triggerNames));
				params.put("Source", summarizeSource(items));
				params.put("Status", lookupName(status, shareStatusNames));
				addCommonFields(params);
				tracker.track("Add_To_Collection", params);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
			removeEvent(event);
		}
	}
	
	public synchronized void setPromoFlow(boolean enabled)
	{
		promoFlow = enabled;
	}

	public synchronized void reportSignIn(boolean isFb, String type, int status) 
	{
		reportSignUpOrIn(isFb, type, status, "Sign_In");		
	}

	public synchronized void setTriggerSource(int value)
	{
		triggerSource = value;
	}

	public synchronized void reportDelete(MediaItem item, int status)
	{
		// Trigger comes from the current trigger source, not from the entry's stored subtype as in
		// the other item reports.
		TimedEntry event = findEvent(item.getItemId() + "Delete" + item.getSourceId());
		if (event != null)
		{
			JSONObject params = new JSONObject();
			try
			{
				params.put("Origination", getOriginationName(event.getType()));
				params.put("Source", getSourceName(item));		
				params.put("Trigger", lookupName(getTriggerSource(), triggerNames));				
				params.put("Status", lookupName(status, shareStatusNames));				
				addCommonFields(params);
				tracker.track("Delete", params);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
			removeEvent(event);
		}
	}	
	
	public synchronized void setTargetId(String targetId)
	{
		this.targetId = targetId;
	}
	
	public synchronized int getTrigger()
	{
		return trigger;
	}

	public synchronized void reportSignOutDefault(int trigger)
	{
		reportSignOut(trigger, getOrigination());		
	}

	/**
	 * The method string is sent as given and is not mapped through getOriginationName.
	 */
	public synchronized void reportLaunch(String method) 
	{
		JSONObject properties = new JSONObject();
		try
		{
			properties.put("Origination", method);			
			addCommonFields(properties);
			tracker.track("Launch", properties);
		} catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}

	public synchronized int getOrigination()
	{
		return origination;
	}

	/**
	 * The purchase flow takes precedence over the promo flow. The promo flag is cleared when used,
	 * so it marks only one entry with origination 9 and subtype 18. If the name is already
	 * pending, the method returns null and leaves the existing entry unchanged.
	 */
	public synchronized TimedEntry createEvent(String name) 
	{
		int origination = getOrigination();
		int subType = getTriggerSource();
		if (isPurchaseFlow())
		{
			origination = 8;
		}
		else if (isPromoFlow())
		{
			setPromoFlow(false);
			origination = 9;
			subType = 18;
		}
		
		if (findEvent(name) == null)
		{
			TimedEntry event = new TimedEntry(origination, subType, name);
			if (event != null)
			{
				pendingEvents.add(event);
				return event;
			}
		}
		
		return null;
	}

	public synchronized String getWebCategory() 
	{
		return webCategory;
	}

	public synchronized TimedEntry findEvent(String name) 
	{
		// Linear scan that returns the first entry whose name matches exactly.
		for (TimedEntry event : pendingEvents)
			if (event.getName().equals(name))
				return event;
		
		return null;
	}

	public synchronized int getTriggerSource() 
	{
		return triggerSource;
	}

	/**
	 * Not synchronized. It passes the id to the tracker as the identity for later events, and
	 * getDeviceId returns null until this is called.
	 */
	public void setDeviceId(String deviceId) 
	{
		this.deviceId = deviceId;
		tracker.identify(this.deviceId);
	}

	public synchronized void incrementSessionCount()
	{
		++sessionCount;
	}

	/**
	 * Sends only the common device and account fields.
	 */
	public synchronized void reportNamedEvent(String name)
	{
		reportEvent(name, new JSONObject());
	}
	
	public synchronized int getUploadsPerSession()
	{
		return uploadsPerSession;
	}
	
	public synchronized void reportView(String label) 
	{
		try
		{
			int origination = getOrigination();
			// Labels that match none of the sort or view strings give null, and nothing is
			// tracked.
			String action = getSortActionName(label);
			if (action != null) {
				JSONObject properties = new JSONObject();				
				properties.put("Origination", getOriginationName(origination));
				properties.put("Action", action);
				addCommonFields(properties);
				tracker.track("View", properties);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	
	public synchronized void reportStartPurchase(String productId)
	{
		reportPurchase("Start_Purchase", productId);
	}
	
	public synchronized boolean isPurchaseFlow()
	{
		return purchaseFlow;
	}
	
	public synchronized void reportSuccessfulPurchase(String productId)
	{
		reportPurchase("Successful_Purchase", productId);
	}
	
	public synchronized boolean isPromoFlow()
	{
		return promoFlow;			
	}
	
	public synchronized String getTarget()
	{
		return target;
	}	

	public synchronized void reportCancelPurchase(String productId)
	{
		reportPurchase("Cancel_Purchase", productId);
	}
	
	public synchronized String getTargetId()
	{
		return targetId;
	}	

	public synchronized void reportUnsuccessfulPurchase(String productId)
	{
		reportPurchase("Unsuccessful_Purchase", productId);
	}
	
	public synchronized void resetState()
	{		
		// Saving happens before the list is cleared, so pending entries survive into the next
		// loadEventLog.
		saveEventLog();
		pendingEvents.clear();		
		uploadsPerSession = 0;
		shareCount = 0;			
		deleteCount = 0;
		tracker.reset();
	}

	public synchronized void reportUnfulfilledPurchase(String productId)
	{
		reportPurchase("Unfulfilled_Purchase", productId);
	}

	public synchronized String getSortActionName(String label)
	{
		// Compares the label with localized string resources, so a match depends on the current
		// locale. label must be non-null.
		if (label.equals(App.getInstance().getResources().getString(
                R.string.dovc_action_sort_date)) == true)
			return "Sort_By_Date";
		else if (label.equals(App.getInstance().getResources().getString(
                R.string.dovc_action_sort_name)) == true)
	        return "Sort_By_Name";
	    else if (label.equals(App.getInstance().getResources().getString(
                R.string.dovc_action_sort_size)) == true)
	        return "Sort_By_File_Size";
	    else if (label.equals(App.getInstance().getResources().getString(
	            R.string.dovc_action_view_grid)) == true)
	        return "Grid_View";
	    else if (label.equals(App.getInstance().getResources().getString(
	            R.string.dovc_action_view_list)) == true)
	        return "List_View";
	    
	    return null;	
	}

	public synchronized void saveEventLog()
	{
		Context context = App.getInstance();
		// The old file is deleted first, so an empty list leaves no file behind.
		context.deleteFile("event_log");
		if (!pendingEvents.isEmpty()) 
		{
			ObjectOutputStream dos = null;
			try 
			{
				int nevents = pendingEvents.size();
				// Only the newest 200 entries are kept. With 250 pending, idx is 50 and entries 50
				// to 249 are written.
				int nstore = Math.min(nevents, 200);
				int idx = Math.max(nevents - nstore, 0);
				
				// Mode 0 is Context.MODE_PRIVATE. The version 1 written next is the value that
				// loadEventLog checks.
				dos = new ObjectOutputStream(context.openFileOutput("event_log", 0));
				dos.writeInt(1);
				dos.writeInt(nstore);
				
				// store the most recent events
				for (int i = idx; i < nevents; i++)
					dos.writeObject(pendingEvents.get(i));

				dos.flush();
			} 
			catch (Exception ex) 
			{								
				ex.printStackTrace();
			}
			finally
			{
				if (dos != null)
				{
					try
					{
						dos.close();
					}
					catch (IOException ex) {}
				}
			}			
		}		
	}

	public String getDeviceId() 
	{
		return deviceId;
	}
	
	/**
	 * Returns null if the lookup throws.
	 */
	public String getUserGuid() 
	{
		String userGuid = null;
		try 
		{
			userGuid = LibraryUtils.getCurrentUserGuid();
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}								
		
		return userGuid;	
	}

	public synchronized void reportFacebookSignIn() 
	{
		reportNamedEvent("Facebook_Video_Sign_In");
	}

	public synchronized void reportGetMoreSpace() 
	{
		JSONObject params = new JSONObject();
		try
		{
			params.put("Origination", getOriginationName(getOrigination()));
			params.put("Trigger", lookupName(getTriggerSource(), triggerNames));
			addCommonFields(params);
			tracker.track("Get_More_Space", params);
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}		
	}
	
	/**
	 * Before playback starts, this marks the start of initial buffering. After playback starts,
	 * each call opens a rebuffer interval and counts it.
	 */
	public synchronized void markBufferEvent()
	{
		if (!playbackStarted)
		{
			bufferStart = SystemClock.elapsedRealtime();
		}
		else
		{
			rebufferStart = SystemClock.elapsedRealtime();
			++rebufferCount;
		}
	}
	
	public synchronized void updatePlaybackTimers()
	{
		// Timers are updated only while isPurchaseFlow() is true. The first call closes initial
		// buffering: for example, a bufferStart of 10,000 and a clock of 12,500 give a bufferTime
		// of 2,500 ms, and the call then sets playbackStarted.
		if (isPurchaseFlow())
		{
			if (!playbackStarted)
			{
				bufferTime = SystemClock.elapsedRealtime() - bufferStart;
				bufferStart = 0;
				playbackStarted = true;
			}
			else
			{
				rebufferTime += SystemClock.elapsedRealtime() - rebufferStart;
				rebufferStart = 0;
			}
		}
	}

	/** Starts the timed entry a transfer's report later ends, under the transfer's name. */
	public synchronized void markTransferStart(String name)
	{
		// A duplicate start makes createEvent return null and keeps the original entry and its
		// timing.
		createEvent(name);
	}

	/** A video played long enough counts toward the rating prompt. */
	public static void logVideoPlayed()
	{
		// Makes the same call as logSignificantEvent, but it is static, so callers need no
		// instance.
		if (AppConfig.notAmazonDevice)
		{
			Apptentive.logSignificantEvent(App.getInstance().getActivity());
		}
	}

	/**
	 * Delegates unchanged to getStatusFromException, so the result is 2, 3 or 4.
	 */
	public static int getResultCode(Exception e)
	{
		return getStatusFromException(e);
	}
}
