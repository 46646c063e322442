/*
 * Collects app analytics and sends them to Mixpanel through one shared, reference-counted
 * instance. init() builds it with device labels and code-to-name tables, reloads events saved by
 * an earlier session and subscribes to user-change notices; the last release() saves pending
 * events to a private file and flushes Mixpanel. Each track method builds a JSONObject, turns
 * numeric codes into names through lookupName or a switch, adds the common device and account
 * properties, and passes the object to track(). Timed events are opened by startEvent under a name
 * key and held in pendingEvents with the origination and trigger in effect at that moment. The
 * track method that finds the event again by the same key reports it and closes it, so startEvent
 * must run before that call. Identity and People profile properties are set by identifyUser and
 * its helpers, and the methods at the end are alternate entry points that forward to the ones
 * above.
 */
package com.altarel.IMP.eventtracker;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;


import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.MixpanelAPI.People;
import com.mixpanel.android.mpmetrics.OnMixpanelUpdatesReceivedListener;
import com.altarel.IMP.activity.photocollageeditor.CollageState;
import com.altarel.IMP.activity.stickeredphotoeditor.EditTracker;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceException;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.cloud.CloudAccountHelper;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.eventtracker.realtimes.RTEventTrackerWrapper;
import com.altarel.IMP.eventtracker.realtimes.RealTimesCreatorInfo;
import com.altarel.IMP.eventtracker.realtimes.RealTimesSession;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaRecord;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.purchase.GooglePlayPurchase;
import com.altarel.IMP.purchase.Offer;
import com.altarel.IMP.purchase.VerizonPartnerBilling;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.DeviceProfile;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.IMP.ui.application.Home;
import com.altarel.util.FeatureFlags;
import com.altarel.util.IMPUtil;
import unnamed.DeviceInfo;
import com.altarel.util.Logger;
import com.altarel.util.NetworkManager;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationListener;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Mixpanel event tracker
 *
 * This class exposes methods that track various events that occur in the app.
 *
 * Each track method aggregates the required information, works out the names to use for various
 * attributes, and calls track() in order to actually send the event to mixpanel.
 *
 * The Mixpanel library accepts arbitrary JSONObjects, so this merely provides a convenient
 * interface to it.
 *
 * The instance is reference counted through init() and release().
 *
 */
public final class EventTracker implements NotificationListener {

	/**
	 * The shared tracker. It is null before the first init() and after the last release(), so
	 * callers of getInstance() can receive null.
	 */
	static private EventTracker instance = null;
	/**
	 * Number of init() calls not yet matched by release(). release() resets it to 0 whenever it
	 * would drop to zero or below.
	 */
	static private int refCount = 0;
	
	/**
	 * Application context taken from init(). It is used for the event file, system services and
	 * the Mixpanel instance.
	 */
	private Context context;

	/**
	 * Device labels are chosen once in the constructor and added to every event by
	 * addDeviceProperties and addAppProperties.
	 */
	private String deviceType;
	private String deviceClass;
	/**
	 * Set by identifyUser and updateIdentity. Until then it is null, and JSONObject.put with a
	 * null value leaves device_ID out of events.
	 */
	private String deviceId;

	/**
	 * Read by trackVideoPlay. targetId is sent only when the target equals "Chromecast".
	 */
	private String target;
	private String targetId;
		
	// event properties
	private int origination;
	/**
	 * Trigger code captured by startEvent for timed events, and read directly by trackDelete and
	 * trackLogin.
	 */
	private int trigger;
	/**
	 * While true, getOrigination reports code 8 and recordPlaybackStall measures buffering.
	 */
	private boolean remoteActive;
	// Maps of codes to the names used in tracked properties
	private HashMap<Integer, String> triggerNames = new HashMap<>();
	/**
	 * Login account-type codes to names. trackLogin reads it for the Type property after
	 * converting the registration tag.
	 */
	private HashMap<Integer, String> originNames = new HashMap<>();
	/**
	 * Share destination codes to the names used in tracked properties.
	 */
	private HashMap<Integer, String> shareTargetNames = new HashMap<>();
	/**
	 * Playback status codes to names. trackVideoPlay replaces status 1 with User_Abort when
	 * playback never started.
	 */
	private HashMap<Integer, String> playStatusNames = new HashMap<>();
	/**
	 * Transfer status codes to names for trackSendTo. Its switch returns early for 0, 2 and 7, and
	 * for any unlisted code, so only 3, 4, 5 and 6 reach this table.
	 */
	private HashMap<Integer, String> sendStatusNames = new HashMap<>();
	/**
	 * Download status codes to names for trackDownload. Only 3, 4, 5 and 6 reach it after the
	 * switch.
	 */
	private HashMap<Integer, String> downloadStatusNames = new HashMap<>();
	/**
	 * Status names shared by trackCreateCollection, trackAddToCollection and trackDelete.
	 */
	private HashMap<Integer, String> collectionStatusNames = new HashMap<>();
	/**
	 * Sign-in status codes to names for the Status property of Sign_In and Sign_Up.
	 */
	private HashMap<Integer, String> authStatusNames = new HashMap<>();
	
	/**
	 * Open timed events in the order they were started. findEvent returns the first one whose name
	 * matches, and writeEvents keeps only the newest 200.
	 */
	private ArrayList<Event> pendingEvents = new ArrayList<>();

	// Mixpanel tracker object
	private MixpanelAPI mixpanel = null;
    /**
     * Registered on the People object in createMixpanel and removed in destroyMixpanel.
     */
    private OnMixpanelUpdatesReceivedListener updatesListener = new OnMixpanelUpdatesReceivedListener() {
        @Override
        public void onMixpanelUpdatesReceived() {
            // When Mixpanel delivers updates, the user joins any experiment that is available to
            // them.
            mixpanel.getPeople().joinExperimentIfAvailable();
            Logger.debug("RP-Mixpanel", "onMixpanelUpdatesReceived(" + mixpanel.getDistinctId() + ")");
        }
    };

	// Whether the Mixpanel identity has been set
	private boolean identified;

	// Event: Video_Play buffering statistics
	private long rebufferTime = 0;
	/**
	 * Elapsed-realtime timestamp of the rebuffer in progress, or 0 when none is open.
	 * accumulateRebuffer treats 0 as nothing to add.
	 */
	private long rebufferStart = 0;
	/**
	 * Incremented by each recordBufferStart after playback has started.
	 */
	private long rebufferCount = 0;
	/**
	 * Initial buffering in milliseconds. It is set only by recordPlaybackStall while remote
	 * playback is active.
	 */
	private long bufferTime = 0;
	/**
	 * Elapsed-realtime timestamp of the initial buffering, recorded by recordBufferStart before
	 * playback starts.
	 */
	private long bufferStart = 0;
	/**
	 * False until recordPlaybackStall closes the initial buffering. It decides whether
	 * recordBufferStart opens initial buffering or a rebuffer, and trackVideoPlay reports
	 * User_Abort while it is still false.
	 */
	private boolean	started = false;
		
	// Push sender id, chosen by partner build.
	public static final String SENDER_ID = IMPUtil.isOAuthParentPartner() ? "<VIVO_GCM_SENDER_ID>" : "<GCM_SENDER_ID>";
			
	// Reference counted: the instance is torn down when the last user calls release()
	
	public static synchronized void init(Context context)
	{
		// Only the first caller builds the instance. Later calls just add to the count, so the
		// context they pass is ignored.
		if ( refCount == 0)  {
			// The application context is stored, so an Activity passed in, for example by
			// attach(), is not kept alive by the tracker.
			instance = new EventTracker(context.getApplicationContext());
		}
		++refCount;
	}
			
	/**
	 * Decrements the count. At zero or below, pending events are saved, Mixpanel is flushed and
	 * the instance is dropped, so the next init() builds a new one.
	 */
	public static synchronized void release()
	{
		--refCount;
		if (refCount <= 0) {
			if (instance != null) {
				// Errors during cleanup are ignored so the instance is always released.
				try { instance.cleanupOnUserChange(); } catch (Exception e) {}
			}
			// Resetting to 0 stops an extra release() from leaving a negative count. For example,
			// refCount 0 becomes -1, is reset to 0, and the next init() creates an instance again.
			refCount = 0;
			instance = null;
		}
    }
  
    /**
	 * Initializes Mixpanel
	 */
    private void createMixpanel() {
        // A token stored in settings wins over the build default (see getMixpanelToken).
        // setMixpanelCredentials relies on this when it rebuilds the instance.
        String mixpanel_token = getMixpanelToken();
        Logger.info("RP-Mixpanel", "token: " + mixpanel_token);
    	// The Mixpanel library hands out its own instance for this context and token.
    	mixpanel = MixpanelAPI.getInstance(context, mixpanel_token);
        mixpanel.getPeople().addOnMixpanelUpdatesReceivedListener(updatesListener);
    }

	/**
	 * Called when no longer needed
	 */
	private void destroyMixpanel() {
        // Sends whatever Mixpanel has queued and detaches the listener. The field is not cleared,
        // so createMixpanel replaces it afterwards when called.
        if (mixpanel != null) {
            mixpanel.flush();
            mixpanel.getPeople().removeOnMixpanelUpdatesReceivedListener(updatesListener);
        }
	}
	
	/**
	 * Labels the cloud services in use. For example, RealCloud enabled and Dropbox connected gives
	 * "RealCloud+Dropbox"; neither gives "No_Cloud".
	 */
	private String getCloudLabel() {
		boolean realCloud = AppConfiguration.getInstance().isRealCloudEnabled();
		boolean dropbox = UIUtils.isDropboxConnected();
		return (realCloud && dropbox ? "RealCloud+Dropbox" : (dropbox ? "Dropbox" : (realCloud ? "RealCloud" : "No_Cloud")));
	}
	
	/**
	 * Returns null when init() has not been called or the last release() has already run.
	 */
	public static EventTracker getInstance() {
		return instance;
	}
	
	/**
	 * The empty default never equals a real version, so on first use trackInstallIfVersionChanged
	 * always pings.
	 */
	private String getLastReportedVersion() {
        return AppSettings.getString("LastReportedAppVersion", "");
	}
	
	/**
	 * Returns the mobile network's subtype name as NetworkInfo reports it. It returns "Unknown"
	 * when the service, the mobile network or its subtype name is missing.
	 */
	private String getNetworkSubtype() {
		ConnectivityManager conMgrObj = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		String networkType;
	    if (conMgrObj != null) {

            // Only the mobile network is queried. Wi-Fi is never reported here.
            NetworkInfo netInfoObj = conMgrObj.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (null != netInfoObj && netInfoObj.isAvailable() && null != netInfoObj.getSubtypeName()) {
                // query network type
                networkType = netInfoObj.getSubtypeName();
            }
            else {
                // no network
                networkType = "Unknown";
            }
        }
	    else {
	        // no service
	        networkType = "Unknown";
	    }
	    
	    return networkType;
	}

	/**
	 * Sent both as user_guid and as account_ID in every event that carries the common properties.
	 */
	private String getUserGuid() {
		return AppConfiguration.getInstance().getUserGuid();
	}
	
	/**
	 * Run by release() for the last user. The order matters: pending events are written to disk
	 * before the list is cleared, and Mixpanel is flushed last.
	 */
	private void cleanupOnUserChange() {
		// Do not listen for user change.
		NotificationCenter.getInstance().removeObserver(this, "cloud.user.info.did.change");
		
		// Write any pending events to disk so we can send at some future point. If there are more than 200, the
		// most recent will be kept.
		writeEvents();
		// Cleared after writing, so the events live only in the file until the next constructor
		// reads them back.
		pendingEvents.clear();

		// Flushes the queue and removes the updates listener.
		destroyMixpanel();
	}
	
	/**
	 * Reads out events from disk (read past sessions).  There is a maximum of 200 events
	 * held on disk, the most recent being kept. Events older than 30 days are dropped.
	 */
    private synchronized void readEvents()
    {
        // Loads events saved by writeEvents into pendingEvents. The file holds an int version, an
        // int count, then that many serialized Event objects.
        ObjectInputStream in;

        // With no file, pendingEvents is left unchanged.
        if (!context.getFileStreamPath("event_log").exists()) {
            Logger.debug("RP-Mixpanel", "readEvents() - no file to read from");
            return;
        }

        // Must match the version that writeEvents writes as the first int.
        final int currentLogVersion = 1;
        // The -1 sentinel makes a file without a readable header count as a version mismatch.
        int logVersion = -1;

        try {
            in = new ObjectInputStream(context.openFileInput("event_log"));
        } catch (Exception e) {
            // If the file cannot be opened, the method returns and leaves the file in place for a
            // later attempt.
            return;
        }

        try {
            logVersion = in.readInt();
        }
        catch (IOException e) {
            // log version doesn't exist
        }

        // A file with another or unreadable version is deleted without loading anything from it.
        if (logVersion != currentLogVersion) {
            try { in.close(); } catch (IOException e) {}
            context.deleteFile("event_log");
            return;
        }

        // Replaced, not merged: events read from the file become the whole pending list.
        pendingEvents.clear();

        try {
            // Count written by writeEvents, at most 200.
            int eventsNum = in.readInt();
            long currentTime = System.currentTimeMillis();

            for (int i = 0; i < eventsNum; i++) {
                // A failed read or cast ends the loop through the catch below. Events read before
                // the failure are kept, and the file is still deleted.
                Event event = (Event)in.readObject();

                // 30 days
                final boolean isEventNotExpired = currentTime - event.getCreationTime() < 2592000000L;
                // 2,592,000,000 ms is 30 × 86,400,000, or 30 days. An event created 31 days ago is
                // dropped; one created 29 days ago is kept.
                if (isEventNotExpired) {
                    pendingEvents.add(event);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        } 
        
        // After this point the file is always deleted, so the same events cannot be loaded twice.
        // writeEvents creates it again on release().
        Logger.debug("RP-Mixpanel", "readEvents() - found events num: " + pendingEvents.size());

        try { in.close(); } catch (IOException e) {}
        context.deleteFile("event_log");
    }

	private void setCarrierName() {
		if (mixpanel == null) {
			return;
		}

		People people = mixpanel.getPeople();
		if (people == null) {
			return;
		}

		// The operator name is stored in lower case, and only when TelephonyManager returns one.
		String carrier = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
		if (carrier != null) {
			people.set("carrier_name", carrier.toLowerCase());
		}
	}

	private void setOsName() {
		if (mixpanel == null) {
			return;
		}

		People people = mixpanel.getPeople();
		if (people == null) {
			return;
		}

		// Set whenever Mixpanel and People exist, whether or not the user is signed in.
		people.set("last_OS", "Android");
	}
	
	/**
	 * Copies the user of device code 8 into the People profile. It is also run by
	 * handleNotification when the cloud user info changes.
	 */
	private synchronized void updatePeopleProfile() {
		if (mixpanel == null) {
			return;
		}

		Device cloudDevice = DeviceManager.getInstance().getDevice(8);
		User user = cloudDevice != null ? cloudDevice.getUser() : null;
		// Returns without changes when device 8 or its user is absent.
		if (user == null) {
			return;
		}

		People people = mixpanel.getPeople();
		if (people ==  null) {
			return;
		}

		// The $email property is filled from getMobileNumber. Each null field is sent as an empty
		// string.
		String email = user.getMobileNumber();
		people.set("$email", (email == null ? "" : email));
		
		String firstName = user.getFirstName();
		people.set("$first_name", (firstName == null ? "" : firstName));
		
		String lastName = user.getLastName();
		people.set("$last_name", (lastName == null ? "" : lastName));
		
		String userType = user.getPlanType();
		people.set("user_type", (userType == null ? "" : userType));
		
		// UNLIMITED_STORIES gets its own label here, while addDeviceProperties reports it as
		// "Unlimited". Any other or null type becomes "Unknown".
		User.AccountType accountType = user.getAccountType();
		if (accountType == User.AccountType.FREE) {
			people.set("account_type", "Free");
		}
		else if (accountType == User.AccountType.PREMIUM) {
			people.set("account_type", "Premium");
		}
		else if (accountType == User.AccountType.UNLIMITED) {
			people.set("account_type", "Unlimited");
		}
		else if (accountType == User.AccountType.UNLIMITED_STORIES) {
			people.set("account_type", "Northwind_Unlimited_Stories");
		}
		else {
			people.set("account_type", "Unknown");
		}
	}

    /**
     * Called by trackVideoPlay after each report, so the next playback's buffering figures start
     * from zero.
     */
    private synchronized void resetBufferStats() {
    	this.rebufferTime = 0;
    	this.rebufferStart = 0;
    	this.rebufferCount = 0;
    	this.bufferTime = 0;
    	this.bufferStart = 0;
    	this.started = false;
    }

	/**
	 * Used by identifyUser only for a signed-in user. The last-activated, partner and partner-SDK
	 * setters return early when nobody is signed in; OS, region, language and carrier are set
	 * regardless.
	 */
	private void updatePeopleAll() {
		updatePeopleProfile();

		setLastActivated();
		setOsName();
		setPartner();
		setPartnerSdk();
		setRegionAndLanguage();
		setCarrierName();
	}

	private void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	/**
	 * Private constructor for the singleton
	 * @param context
	 */
	private EventTracker(Context context)
	{
		// The stored context must be the application context, because it is used after the
		// caller's component may be gone.
		this.context = context;
		
		// Mixpanel is created before readEvents and before observer registration, so restored
		// events and user-change updates find a live instance.
		createMixpanel();

		// Smartphone is tested first. Any non-smartphone is a living-room device if the profile
		// says so, and a tablet otherwise.
		if (DeviceProfile.getInstance().isSmartphone()) {
			deviceType = "Android_SP";
			deviceClass = "Smartphone";
		}
		else  {
			if (DeviceProfile.getInstance().isLivingRoom()) {
				deviceType = "Rawlings";
				deviceClass ="Living room device";
			}
			else {
				deviceType = "Android_Tab";
				deviceClass = "Tablet";
			}
		}
		
		// Trigger codes. 8 and 9 are not listed, so lookupName returns "Unknown" for them.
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
		triggerNames.put(11, "Action_Menu");
		triggerNames.put(21, "Empty_Collection_Button");
		triggerNames.put(22, "Auto_Upload");

		// Origination codes used for account types. Code 5 has no entry, so no login kind can map
		// to it.
		originNames.put(2, "Facebook");
		originNames.put(1, "Email");
		originNames.put(3, "Google");
		originNames.put(4, "Contoso");
		originNames.put(6, "Fabrikam");

		// Share destinations keyed by code. Codes 1 to 13 each have one name.
		shareTargetNames.put(1, "Mercury");
		shareTargetNames.put(2, "Facebook");
		shareTargetNames.put(4, "Twitter");
		shareTargetNames.put(3, "YouTube");
		shareTargetNames.put(5, "Email");
		shareTargetNames.put(6, "Link");
		shareTargetNames.put(7, "SMS");
		shareTargetNames.put(8, "Whatsapp");
		shareTargetNames.put(10, "Pinterest");
		shareTargetNames.put(12, "Instagram");
		shareTargetNames.put(11, "KakaoTalk");
		shareTargetNames.put(9, "Line");
		shareTargetNames.put(13, "App_to_App");

		// Status 1 is Play_Success. trackVideoPlay sends it only when playback had started.
		playStatusNames.put(1, "Play_Success");
		playStatusNames.put(2, "Wrong_Format");
		playStatusNames.put(3, "Fetch_Failure");
		playStatusNames.put(4, "User_Abort");
		playStatusNames.put(5, "Decode_Error");
		playStatusNames.put(6, "Failed_to_Play");

		// Codes 0, 2, 7, 9 and 10 are listed, but trackSendTo never looks them up.
		sendStatusNames.put(4, "Success");
		sendStatusNames.put(3, "Paused");
		sendStatusNames.put(2, "Resumed");
		sendStatusNames.put(5, "User_Abort");
		sendStatusNames.put(6, "Network_Error");
		sendStatusNames.put(0, "Not_Started");
		sendStatusNames.put(7, "Waiting");
		sendStatusNames.put(9, "Insufficient_Storage");
		sendStatusNames.put(10, "Started");

		// Codes 3 to 6, without 2 and 7, which trackDownload handles without reporting.
		downloadStatusNames.put(4, "Success");
		downloadStatusNames.put(3, "Paused");
		downloadStatusNames.put(5, "User_Abort");
		downloadStatusNames.put(6, "Network_Error");

		// Code 8 is listed here but not in the download or send tables.
		collectionStatusNames.put(4, "Success");
		collectionStatusNames.put(5, "User_Abort");
		collectionStatusNames.put(6, "Network_Error");
		collectionStatusNames.put(8, "Other_Error");

		// Codes 1 to 4. Any other status is sent as "Unknown".
		authStatusNames.put(1, "Success");
		authStatusNames.put(2, "Network_Error");
		authStatusNames.put(3, "Input_Value");
        authStatusNames.put(4, "Server_Error");

		// Read any events that were previously stored   
		readEvents();

		// Listen for user change.
		NotificationCenter.getInstance().addObserver(this, "cloud.user.info.did.change");
	}

	/**
	 * Adds Offer_Choice to the caller's map, which is modified in place, and sends a Purchase
	 * event with Action Successful_Purchase.
	 */
	public synchronized void trackSameOrigin(Offer currentOffer, Map<String, String> attributes) {
		putOfferChoice(currentOffer, attributes);
		trackPurchase("Successful_Purchase", currentOffer.getProductId(), attributes);
	}

	/**
	 * Unlike most events, the Accepted flag is sent as a JSON boolean.
	 */
	public void trackTermsPrivacyAccepted(boolean accepted) {
		try {
			JSONObject obj = new JSONObject();

			addCommonProperties(obj);
			obj.put("Accepted", accepted);

			track("Terms_Privacy_Accepted", obj);
		} catch (Exception e) {
		}
	}

	/**
	 * Drives a state machine on a download event started under the key persistentId + "Download" +
	 * title. Without that event, nothing happens.
	 */
	public synchronized void trackDownload(MediaEntity item, int status) {
		Event event = findEvent(item.getPersistentId() + "Download" + item.getTitle());
		if (event == null) {
			return;
		}

        // Status 7 and 2 only adjust timers. 3, 4, 5 and 6 send a Download event. Any other code
        // is ignored.
        switch (status) {
            // Waiting counts only when nothing has happened yet (status 0). The idle timer runs
            // from then on, and nothing is reported.
            case 7:
                if (event.getStatus() == 0) {
                    event.setStatus(7);
                    event.startIdleTimer();
                }
                return;

            // Resumed switches time from the idle timer to the active timer without reporting or
            // changing the stored status.
            case 2:
                event.startActiveTimer();
                event.stopIdleTimer();
                return;

            // A pause while waiting or already paused is ignored. Otherwise active time stops,
            // idle time starts, and the pause is reported while the event stays open.
            case 3:
                if (event.getStatus() != 7 && event.getStatus() != 3) {
                    event.stopActiveTimer();
                    event.startIdleTimer();
                } else {
                    return;
                }
                break;

            // Success closes the active timer. The event is reported and ended.
            case 4:
                event.stopActiveTimer();
                break;

            // An abort or network error stops whichever timer is running: idle if still waiting,
            // active otherwise. The event is reported and ended.
            case 5:
            case 6:
                if (event.getStatus() == 7) {
                    event.stopIdleTimer();
                } else {
                    event.stopActiveTimer();
                }
                break;

            default:
                return;
        }

        // The stored status lets the next call tell a waiting or paused download apart.
        event.setStatus(status);

        try {
			JSONObject o = new JSONObject();

			o.put("Origination", getOriginationName(event.getOrigination()));
			o.put("Source", getSourceName(item));
			o.put("Trigger", lookupName(event.getTrigger(), triggerNames));
			if (item.isVideo()) {
				// Only video entities get Format, and the cast expects them to be a MediaItem.
				o.put("Format", getFormatString((MediaItem) item));
			}
			if (item instanceof MediaItem) {
				// Size in MiB with two decimals, for example 3,145,728 bytes gives "3.00".
				o.put("Size", formatMegabytes(((MediaItem)item).getFileSize()));
			}
			// Each timer is truncated to whole seconds before adding. For example, 1,500 ms active
			// and 1,500 ms idle give 1 + 1 = 2, not 3.
			o.put("Active_Download_Time", TimeUnit.MILLISECONDS.toSeconds(event.getActiveTime()));
			o.put("Total_Download_Time", TimeUnit.MILLISECONDS.toSeconds(event.getActiveTime()) + TimeUnit.MILLISECONDS.toSeconds(event.getIdleTime()));
			o.put("Status", lookupName(status, downloadStatusNames));
			String type = getEntityType(item);
			o.put("Type", type);
				// Only RealTimes entities get the RT_ properties.
				if ("RealTimes".equals(type) || "RealTimes_Suggested".equals(type)) {
					addRealTimeProperties(item, o);
				}
			
			addCommonProperties(o);

			track("Download", o);
        } catch (Exception e) {
        	// After a failure, status becomes 0, so even a paused download is ended below instead
        	// of staying pending.
        	status = 0;

        	e.printStackTrace();
        }

        // A reported pause keeps the event so a later Resumed or Success can find it. Resumed
        // never gets here because it returns early.
        if (status != 3 && status != 2) {
            endEvent(event);
        }
	}

	public synchronized void trackUnfulfilledPurchase(Offer currentOffer, Map<String, String> attributes) {
		putOfferChoice(currentOffer, attributes);
		trackPurchase("Unfulfilled_Purchase", currentOffer.getProductId(), attributes);
	}

	/**
	 * Tracks the creation of a collection
	 *
	 * @param collectionId - ID of collection created
	 * @param collection - items used for filling in the collection
	 * @param status - operation status
	 */
	public synchronized <T extends MediaRecord> void trackCreateCollection(String collectionId, List<T> collection, int status) {
		// The collection id is the event key, so startEvent must have used the same id. The event
		// is ended whether or not reporting succeeds.
		Event event = findEvent(collectionId);
		if (event == null) {
			return;
		}

        try {
			JSONObject o = new JSONObject();

			o.put("Origination", getOriginationName(event.getOrigination()));
			o.put("Trigger", lookupName(event.getTrigger(), triggerNames));
			
			// The source category with the most records. An empty or null list gives "Null".
			o.put("Source", getDominantSource(collection));
			o.put("Status", lookupName(status, collectionStatusNames));

			addCommonProperties(o);
			track("Create_Collection", o);            
        } catch (Exception e) {
        	e.printStackTrace();
        }

        endEvent(event);
	}
	
	/**
	 * Tracks Hide_suggested event
	 */
	public synchronized void trackHideSuggested() {
		// Uses the current origination, not a timed event's.
		try {
			JSONObject o = new JSONObject();
			o.put("Origination", getOriginationName(getOrigination()));
			addCommonProperties(o);			
			track("Hide_suggested", o);
		} catch (JSONException e) {
			// do nothing
		}
	}
	
	/**
	 * Tracks a generic event with the given properties.
	 *
	 * @param eventName - name of event
	 * @param propertiesMap - map of String/String pairs with event properties
	 */
	public synchronized void trackWithProperties(String eventName, Map<String, String> propertiesMap) {
		// Map values are sent as strings. addCommonProperties runs afterwards, so a caller key
		// such as "app" or "account_ID" is overwritten by the common value.
		try {
			JSONObject o = new JSONObject();
			
			if (propertiesMap != null) {
				Iterator<String> propertiesIterator = propertiesMap.keySet().iterator();
				while (propertiesIterator.hasNext()) {
					String key = propertiesIterator.next();
					o.put(key, propertiesMap.get(key));
				}
			}
			
			addCommonProperties(o);
			track(eventName, o);
		}
		catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Tracks a generic event with only the common properties.
	 *
	 * @param eventName
	 */
	public synchronized void trackEvent(String eventName) {
		// Only the common properties are sent.
		trackWithObject(eventName, new JSONObject());
	}

	/**
	 * Tracks a generic event with the given properties.
	 *
	 * @param eventName - name of event
	 * @param propertyMap - map of String/String pairs with event properties
	 */
	public synchronized void trackWithMap(String eventName, Map<String, String> propertyMap) {
		// Same steps as trackWithProperties. A null map value removes that key, because
		// JSONObject.put with null removes the name.
		try {
			JSONObject o = new JSONObject();

			if (propertyMap != null) {
				Iterator<String> keyIterator = propertyMap.keySet().iterator();
				while (keyIterator.hasNext()) {
					String key = keyIterator.next();
					o.put(key, propertyMap.get(key));
				}
			}

			addCommonProperties(o);
			track(eventName, o);
		}
		catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Tracks an event with the given JSONObject properties plus the common ones.
	 *
	 * @param eventName - name of event
	 * @param propertiesJsonObject - JSONObject with event properties
	 */
	public synchronized void trackWithObject(String eventName, JSONObject propertiesJsonObject) {
		// The caller's JSONObject is modified in place by adding the common properties.
		try {
			
			addCommonProperties(propertiesJsonObject);
							
			track(eventName, propertiesJsonObject);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Links the People profile to the current distinct id. It does nothing when Mixpanel or People
	 * is missing.
	 */
	public void identifyPeople() {
		if (mixpanel != null) {
			People people = mixpanel.getPeople();

			if (people != null) {
				people.identify(mixpanel.getDistinctId());
			}
		}
	}

	public void clearPushRegistrationId() {
		if (mixpanel != null) {
			People people = mixpanel.getPeople();

			if (people != null) {
				people.clearPushRegistrationId();
			}
		}
	}

	/**
	 * Writes out any unsent events to disk where they can be retrieved later.  The most recent activity
	 * will be saved if there is overflow.
	 */
	public synchronized void writeEvents() {
		// The old file is always deleted first, so an empty list leaves no file and readEvents
		// then returns early.
		context.deleteFile("event_log");
		
		if (pendingEvents.isEmpty()) {
			return;
		}
			
    	// Caps the file. The newest events are kept when the list is longer.
    	final int MAX_EVENTS_TO_STORE = 200;

		ObjectOutputStream out = null;
		try {
			final int logVersion = 1;

			// Example: 250 pending events give events_to_write 200 and start 50, so entries 50 to
			// 249, the most recently started, are written.
			int total = pendingEvents.size();
    		int events_to_write = Math.min(total, MAX_EVENTS_TO_STORE);
    		int start = Math.max(total-events_to_write, 0);
			
			out = new ObjectOutputStream(context.openFileOutput("event_log", Context.MODE_PRIVATE));
			// Header layout read back by readEvents: version, then count. The count always matches
			// the number of objects written.
			out.writeInt(logVersion);
			out.writeInt(events_to_write);

			for (int i = start; i < total; ++i) {
				out.writeObject(pendingEvents.get(i));
			}

			// Flushed before close, so a failure in close does not lose the written data.
			out.flush();
			
			Logger.debug("RP-Mixpanel", "writeEvents() - objects written: " + events_to_write);
        } catch (Exception e) {
            e.printStackTrace();
	    } 
	    finally {
	       // Closing in finally keeps the file handle from staying open when serialization fails.
	       if (out != null) {
	           try { out.close(); } catch (IOException e) {}
	       }
	    }
	}
		
	/*
	 * Setter methods
	 */		
	// Public methods that need to be synchronized due to multi-threaded read/write (events)
	public synchronized void setTarget(String tgt) {
		// Read when Video_Play is reported. Set it before trackVideoPlay.
		this.target = tgt;	
	}
	
	public synchronized void setTargetId(String tid) {
		this.targetId = tid;
	}
			
	// Sets the origination code used for events started afterwards.
	public synchronized void setOrigination(int originCode) {
		// Stored until changed. Every later startEvent and untimed event uses it unless remote
		// playback is active.
		this.origination = originCode;
	}
	
	/** A page shown: its code is the origination of the events started on it. */
	public synchronized void trackPageView(int pageId) {
		// Sends nothing. It only sets the origination for the events that follow.
		setOrigination(pageId);
	}

	/** A tap or long press on a page, by its action code, sent with the page's origination. */
	public synchronized void trackUserAction(int actionCode) {
		// The action code is sent as a decimal string under the event name User_Action.
		trackAction(String.valueOf(actionCode), getOrigination(), "User_Action");
	}

	/**
	 * Stored until changed and captured by the next startEvent.
	 */
	public synchronized void setTrigger(int origin) {
		this.trigger = origin;
	}

	/**
	 * Switches origination to code 8 and enables buffering measurement in recordPlaybackStall.
	 */
	public synchronized void setRemoteActive(boolean remoteActive) {
		this.remoteActive = remoteActive;
	}
	
	/*
	 * Getter methods
	 */
	public synchronized int getOrigination() {

	    // Remote playback overrides the stored origination with code 8, which getOriginationName
	    // turns into "Video_Player".
	    if (isRemoteActive()) {
	        return 8;
	    }
	    
	    return this.origination;
	}
	
	public synchronized String getTarget() {
		return this.target;	
	}
	
	public synchronized String getTargetId() {
		return this.targetId;
	}
	
	public synchronized int getTrigger() {
		return this.trigger;	
	}

	/**
	 * Gets the current mixpanel server.
	 *
	 * @return The current setting or the defaults, if not set.
	 */
	public synchronized String getMixpanelKey()
	{
		String retVal;

		// A non-empty "mixpanel" setting wins. Otherwise production takes the first built-in value
		// and other builds take the last; for example, a three-entry dev array yields keys[2].
		String[] keys = (FeatureFlags.isProduction ?
				FeatureFlags.PROD_MIXPANEL_URLS : FeatureFlags.DEV_MIXPANEL_URLS);

		String settingsVal = AppSettings.getString("mixpanel","");

		// A missing or empty setting falls back to the built-in list.
		if ((null == settingsVal) || settingsVal.isEmpty()) {
			retVal = FeatureFlags.isProduction ? keys[0] : keys[keys.length-1];
		}
		else {
			retVal = settingsVal;
		}

		return retVal;
	}

	/**
	 * Gets the current mixpanel token.
	 *
	 * @return The current setting or the defaults, if not set.
	 */
	public synchronized String getMixpanelToken()
	{
		String retVal;

		// Same selection as getMixpanelKey, using the "mixpanel_token" setting. createMixpanel
		// calls it for each new instance.
		String[] keys = (FeatureFlags.isProduction ?
				FeatureFlags.PROD_MIXPANEL_TOKENS : FeatureFlags.DEV_MIXPANEL_TOKENS);

		String settingsVal = AppSettings.getString("mixpanel_token", "");

		if ((null == settingsVal) || settingsVal.isEmpty()) {
			retVal = FeatureFlags.isProduction ? keys[0] : keys[keys.length - 1];
		}
		else {
			retVal = settingsVal;
		}

		return retVal;
	}
	
	/**
	 * Changes current Mixpanel key and token.
	 */
	public synchronized void setMixpanelCredentials(String mixpanel, String token)
	{
		// Stored first, because createMixpanel reads the token back through getMixpanelToken. An
		// empty token restores the built-in default.
		AppSettings.putString("mixpanel", mixpanel);
		AppSettings.putString("mixpanel_token", token);

		// Flush out pending events and abandon Mixpanel instance.
		// A new one will be created with default/user key.
		destroyMixpanel();
		// Open timed events are discarded, not written to disk, so their later track calls find
		// nothing.
		pendingEvents.clear();

		// A new Mixpanel instance is created under the new token and the listener is added to its
		// People object.
		createMixpanel();
	}

	/**
	 * Subscribed in the constructor and unsubscribed by cleanupOnUserChange. Only the user-change
	 * notice has an effect.
	 */
	@Override
	public void handleNotification(String notification, @SuppressWarnings("rawtypes") Object sender, Object notificationData) {
		if ("cloud.user.info.did.change".equals(notification)) {
			updatePeopleProfile();
		}
	}
	
	/** A new session for the user who just signed in: the identity is set again. */
	public synchronized void resetSession() {
		// Clearing the flag before identifyUser makes setPushRegistrationId treat the identity as
		// unset until identifyUser succeeds.
		identified = false;
		identifyUser();
	}

	/** Tracks an event known by its numeric code. */
	public synchronized void trackEvent(int eventCode) {
		// The code becomes the event name as a decimal string; for example, 42 is sent as "42".
		trackEvent(String.valueOf(eventCode));
	}

	/**
	 * Picks the Mixpanel identity: the cloud device id for a signed-in user, or "0" for an
	 * anonymous one. It uses getInstance(), so init() must have run.
	 */
	public void identifyUser(){
		
		// "0" is the default when the helper has no device id.
		String deviceId = CloudAccountHelper.getDeviceId ("0");
		
		// Signed-out users always get "0", whatever id is stored.
		if ( !UIUtils.isUserSignedIn() ) { // We are anonymous.
			deviceId = "0";
		}

        // An anonymous user is identified only while Home is active. Otherwise the current
        // identity is left as it is.
        if (!Home.isActive() && deviceId == "0") {// Do not identify anonymous user if not actively working with app
            return;
        }

		// Update identity and device id
		getInstance().setIdentity(deviceId);
		// The device_ID property comes from DeviceInfo, not from the identity just set.
		getInstance().setDeviceId(DeviceInfo.getDeviceId());

		// People properties are written only for a real account, never for the anonymous "0"
		// identity.
		if (deviceId != "0") {
			updatePeopleAll();
		}
	}

	/**
	 * Sets identity and device id without the anonymous checks and without the People properties.
	 */
	public void updateIdentity(String identity) {
		getInstance().setIdentity(identity);
		getInstance().setDeviceId(DeviceInfo.getDeviceId());
	}

	public synchronized boolean isRemoteActive() {
		return remoteActive;
	}

	/**
	 * Origination is added after the common properties. Event keys do not overlap, so the order
	 * does not matter here.
	 */
	public void trackCameraAccess() {
		try {
			JSONObject o = new JSONObject();
			addCommonProperties(o);
			o.put("Origination", getOriginationName(getOrigination()));
			track("Camera_Access", o);
		} catch (Exception e) {}
	}

	/**
	 * Only the app properties are sent, so no device_ID, user or account fields are included.
	 */
	public synchronized void trackCameraPermissions() {
		try {
			JSONObject o = new JSONObject();
			addAppProperties(o);
			track("Camera_Permissions", o);
		} catch (Exception e) {}
	}

	/**
	 * CoVi_People, CoVi_Rename and CoVi_Selection carry only the common properties.
	 */
	public void trackCoviPeople() {
		try {
			JSONObject o = new JSONObject();
			addCommonProperties(o);
			track("CoVi_People", o);
		} catch (Exception e) {}
	}

	public void trackCoviRename() {
		try {
			JSONObject o = new JSONObject();
			addCommonProperties(o);
			track("CoVi_Rename", o);
		} catch (Exception e) {}
	}

	public void trackCoviSelection() {
		try {
			JSONObject o = new JSONObject();
			addCommonProperties(o);
			track("CoVi_Selection", o);
		} catch (Exception e) {}
	}

	public synchronized void trackFacebookVideoSignIn() {
		trackEvent("Facebook_Video_Sign_In");
	}

	/**
	 * Like Camera_Permissions, this carries only app-level properties.
	 */
	public synchronized void trackFirstRunCameraRoll() {
		try {
			JSONObject o = new JSONObject();
			addAppProperties(o);
			track("FirstRun_CameraRoll", o);
		} catch (Exception e) {}
	}

	/**
	 * New and Update share one version check. Whichever runs first for a version sends
	 * Install_Ping, and the other then sends nothing.
	 */
	public void trackInstallNew()
	{
		trackInstallIfVersionChanged("New");
	}

	/**
	 * The Print event with Action Print_Start. trackPrintPurchase sends the same event name with
	 * Print_Purchase.
	 */
	public void trackPrint()
    {
        try {
            JSONObject o = new JSONObject();

            addCommonProperties(o);
            o.put("Origination", getOriginationName(getOrigination()));
            o.put("Action", "Print_Start");

            track("Print", o);
        }
        catch (Exception e) {
            // do nothing
        }
    }

	/**
	 * The counts of videos and photos a full scan found on the device, in its caller's order.
	 */
	public void trackLocalMediaCounts(int videoCount, int photoCount)
	{
		// Sends the two counts as numbers under Local_Media.
		try {
			JSONObject o = new JSONObject();

			addCommonProperties(o);
			o.put("Photo_Count", photoCount);
			o.put("Video_Count", videoCount);

			track("Local_Media", o);
		}
		catch (Exception e) {
			// do nothing
		}
	}

	public void trackInstallUpdate()
	{
		trackInstallIfVersionChanged("Update");
	}

	/**
	 * Sorts an exception into category 2, 3 or 4. Anything other than a DeviceException, and any
	 * message type not listed, stays 2.
	 */
	public static int getErrorCategory(Exception e) {
		int category = 2;
		
		if (e instanceof DeviceException) {
			DeviceException cloudException = (DeviceException)e;
			switch(cloudException.getMessageType()) {
			case 7000000:
			case 8040300:
			case 8054300:
				category = 4;
				break;
			case 7040001:
			case 7040002:
			case 7040900:
			case 8040100:
			case 8040400:
				category = 3;
				break;
				
			default:				
				break;
			}
		}				
		return category;
	}

	/**
	 * Sends a Print event, then logs the purchase as user activity on the cloud device.
	 */
	public void trackPrintPurchase(String purchase_id, String order_cost, String products)
	{
		try {
			JSONObject o = new JSONObject();
			addCommonProperties(o);

			o.put("Origination", getOriginationName(getOrigination()));
			o.put("purchase_id", purchase_id);
			o.put("order_cost", order_cost);
			o.put("products", products);
			o.put("Action", "Print_Purchase");

			track("Print", o);

			String value = null;
			// The extra value is "purchase_id:products" when either part is non-empty; for
			// example, "P7" and "2 prints" give "P7:2 prints". With both empty it stays null.
			if (IMPUtil.isNotEmpty(purchase_id) || IMPUtil.isNotEmpty(products)) {
				value = purchase_id + ":" + products;
			}

			// The activity action is the lower-case form "print_purchase".
			forwardPlayback("Print_Purchase".toLowerCase(), true, value);
		} catch (Exception e) {}
	}

	/**
	 * All three Emojimatics methods send the same event name, each with a different property:
	 * Saved as a string, Origination, or Sticker_count.
	 */
	public void trackEmojimatics(boolean saved)
	{
		try {
			JSONObject o = new JSONObject();

			addCommonProperties(o);
			o.put("Saved", saved ? "True" : "False");

			track("Emojimatics", o);
		} catch (Exception e) {
		}
	}

	public void trackEmojimaticsOrigin(EmojimaticsOrigination origination)
	{
		try {
			JSONObject o = new JSONObject();

			addCommonProperties(o);
			o.put("Origination", origination.getName());

			track("Emojimatics", o);
		} catch (Exception e) {
		}
	}

	public void trackEmojimaticsStickers(int stickerCount)
	{
		try {
			JSONObject o = new JSONObject();

			addCommonProperties(o);
			o.put("Sticker_count", stickerCount);

			track("Emojimatics", o);
		} catch (Exception e) {
		}
	}
	
	/**
	 * track() runs even if a put fails, so the event is sent with whatever properties were added
	 * before the failure.
	 */
	public void trackPushNotification(String origination, String action, String type) {
		JSONObject o = new JSONObject();

		try {
			addCommonProperties(o);

			o.put("Origination", origination);
			o.put("Action", action);
			o.put("Type", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		track("Push_Notification", o);
	}		

	/**
	 * Reports and ends the timed event keyed "RealTimes_Collage". Without that event, nothing is
	 * sent.
	 */
	public synchronized void trackCollage(CollageState state) {
		Event event = findEvent("RealTimes_Collage");
		if (event == null) {
			return;
		}

		try {
			// Starts from the properties stored on the event, so values added while it was pending
			// are included.
			JSONObject o = new JSONObject(event.getProperties());

			// Origination 23 from the collage state overrides the origination captured at start.
			if(state.getOriginationId() == 23){
				o.put("Origination", getOriginationName(23));
			}else{
				o.put("Origination", getOriginationName(event.getOrigination()));
			}
			o.put("Type", state.getType());
			o.put("Edit", state.getEditType());
			o.put("Saved", state.isSaved());
			o.put("Photo_Count", state.getPhotoCount());
			o.put("Add_Photo", state.getAddPhotoCount());
			o.put("Remove_Photo", state.getRemovePhotoCount());
			o.put("Change_Layout", state.getChangeLayoutCount());
			o.put("Pan_Zoom", state.getPanZoomCount());
			o.put("Border_Size", state.getBorderSize());
			o.put("Border_Radius", state.getBorderRadius());
			o.put("Border_Color", state.getBorderColor());
			o.put("Border_Texture", state.getBorderTexture());
			o.put("Sticker_selector", state.getStickerSelector());
			o.put("Sticker_added", state.getStickerAdded());
			o.put("Sticker_count", state.getStickerCount());

			addCommonProperties(o);
			track("RealTimes_Collage", o);            
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Ended even after a failure, so the next collage needs a new startEvent.
		endEvent(event);
	}
	
	public void trackStickeredPhoto(EditTracker state) {

		// Works like trackCollage, using the event key "Stickered_Photo".
		Event event = findEvent("Stickered_Photo");
		if (event == null) {
			return;
		}

		try {
			JSONObject o = new JSONObject(event.getProperties());
			
			o.put("Origination", getOriginationName(event.getOrigination()));
			o.put("Saved", state.isSaved());
			o.put("Sticker_selector", state.getStickerSelector());
			o.put("Sticker_added", state.getStickerAdded());
			// putOpt leaves Sticker_group out when the group is null.
			o.putOpt("Sticker_group", state.getStickerGroup());
			o.put("Sticker_count", state.getStickerCount());


			addCommonProperties(o);
			track("Stickered_Photo", o);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		endEvent(event);
	}
	
	/**
	 * Status reads Success or Cancel. The event name depends on whether CoVi is being enabled or
	 * disabled.
	 */
	public void trackCoviEnable(boolean enable, boolean status) {
		try {
			JSONObject o = new JSONObject();
			
			addCommonProperties(o);
			o.put("Origination", getOriginationName(getOrigination()));
			o.put("Status", status ? "Success" : "Cancel");

			if (status == true) {
				User user = UIUtils.getCurrentUser();
				if (user != null) {
					// Seconds since the user record's update time, sent only on success with a
					// current user; for example, 90,500 ms gives 90.
					long delta = System.currentTimeMillis() - user.getUpdateTime();
					o.put("Modified_Interval", delta/1000);
				}
			}
			
			track(enable ? "CoVi_Enable" : "CoVi_Disable", o);
			
		} catch (Exception e) {}
	}
	
	public void trackRealTimePublished(MediaEntity entity)
	{
		try {
			JSONObject o = new JSONObject();
			addCommonProperties(o);

			// RT_ properties are added without checking the entity type.
			addRealTimeProperties(entity, o);

			track("RealTime_Published", o);
		} catch (Exception e) {}
	}

	public void trackCoviSession(RealTimesSession session) {
		try {
			JSONObject o = new JSONObject();

			addCommonProperties(o);
			// Copies the session's counters as numbers.
			o.put("Blurry", session.blurryCount);
			o.put("Cloud", session.cloudCount);
			o.put("Failed", session.failedCount);
			o.put("Faces", session.facesCount);
			o.put("Dupes", session.dupesCount);
			o.put("Local", session.localCount);
			o.put("Retries", session.retriesCount);
			o.put("Time", session.timeValue);
			o.put("Total", session.totalCount);

			track("CoVi_Session", o);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Called by attach() with the front activity, so Mixpanel's notifications and surveys are
	 * shown over it.
	 */
	public void showMixpanelNotifications(Activity activity) {
		People people = mixpanel.getPeople();

		if (people != null) {
			people.showNotificationIfAvailable(activity);
			people.showSurveyIfAvailable(activity);
		}
	}

	/**
	 * identifyUser runs first so the event is sent under the signed-in identity. Nothing is sent
	 * when there is no current user.
	 */
	public synchronized void trackLogin(boolean newUser, String registrationType,
										int status, String tos) {
		identifyUser();
		
		User user = UIUtils.getCurrentUser();
		if (user == null) {
			return;
		}

		// The event name depends only on newUser.
		String name = newUser ? "Sign_Up" : "Sign_In";

		int o = 0;
		int t = 0;
		
		// A new user always gets origination 2 (First_Run) and trigger 16 (First_Run), whatever
		// the current values are.
		if (newUser) {
			o = 2;
			t = 16;
		} else {
			o = EventTracker.getInstance().getOrigination();
			t = EventTracker.getInstance().getTrigger();
		}
		// Two-step mapping: the registration tag becomes a login kind, then the kind becomes a
		// code in originNames. For example, the google tag gives kind 1, then code 3; an unknown
		// tag gives -1, then code 1 ("Email").
		int type = 0;

		// Login tag to an intermediate login kind
		switch (registrationType) {
			case "dev.co.login.via.google":
				type = 1;
				break;
			case "dev.co.login.via.fb":
				type = 0;
				break;
			case "dev.co.login.kddi.token":
				type = 2;
				break;
			case "dev.co.login.via.kddi":
				type = 3;
				break;
			case "dev.co.login.vivo":
				type = 4;
				break;

			default:
				type = -1;
		}

		// Kinds 2 and 3 share code 4, kind 4 maps to 6, and kind 0 maps to 2. The default branch
		// catches the -1 from unknown tags.
		try {
			// Login kind to the account type code used in originNames
            switch (type) {
                case 0: {
                    type = 2;
                    break;
                }
                case 1: {
                    type = 3;
                    break;
                }
                case 2:
                case 3: {
                    type = 4;
                    break;
                }
                case 4: {
                    type = 6;
                    break;
                }
                default: {
                    type = 1;
                    break;
                }
            }

			JSONObject properties = new JSONObject();
			properties.put("Origination", getOriginationName(o));
			properties.put("Type", lookupName(type, originNames));
			properties.put("Status", lookupName(status, authStatusNames));
			properties.put("Trigger", lookupName(t, triggerNames));
			// TOS is included only when the caller passes a value.
			if (tos != null) {
				properties.put("TOS", tos);
			}
			addCommonProperties(properties);
			track(name, properties);			
		} catch (Exception e2) {			
			e2.printStackTrace();
		}
	}

	/**
	 * Uses the current origination, with the trigger the caller passes.
	 */
	public synchronized void trackSignOut(int trigger) {
		trackSignOutDetails(trigger, getOrigination());
	}

	public synchronized void trackSignOutDetails(int trigger, int origination) {
		try {
			JSONObject o = new JSONObject();

			o.put("Origination", getOriginationName(origination));
			o.put("Trigger", lookupName(trigger, triggerNames));

			addCommonProperties(o);
			track("Sign_Out", o);            
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports and ends the Video_Play event keyed globalPersistentId + "Video_Play". Properties
	 * recorded by recordVideoDelivery are included in the report.
	 */
	public synchronized void trackVideoPlay(MediaEntity item, long playTime, int playStatus) {
		Event event = findEvent(item.getGlobalPersistentId() + "Video_Play");
		if (event == null) {
			return;
		}

		try {
			// Copies the event's stored properties (Delivery, Bearer, Operator, Max_Bitrate) into
			// the report.
			JSONObject o = new JSONObject(event.getProperties());
			
			o.put("Origination", getOriginationName(event.getOrigination()));
			o.put("Source", getSourceName(item));
			o.put("Trigger", lookupName(event.getTrigger(), triggerNames));
			String target = getTarget();
			o.put("Target", target);
			if("Chromecast".equals(target)) {
				o.put("Target_Id", getTargetId());
			}
			// Videos get format, length, resolution and play time. Photos get only resolution.
			if (item.isVideo()) {
				MediaItem mi = (MediaItem) item;
				o.put("Format", getFormatString(mi));
				o.put("Content_Length", mi.getContentLength());
				o.put("Video_Res", getResolutionString(mi));
				// Play time is formatted as HH:mm:ss, for example 3,725,000 ms gives "01:02:05".
				o.put("Video_Play_Time", formatDuration(playTime));
			}
			else if (item.isPhoto()) {
				o.put("Video_Res", getResolutionString((MediaItem) item));
			}

			// Closes any rebuffer still open, so the time up to now is counted.
			accumulateRebuffer();
			o.put("Buffer_Time", bufferTime);
			o.put("Rebuffer_Time", rebufferTime);
			o.put("Rebuffer_Count", rebufferCount);
			
			// A success status before playback started is reported as User_Abort; for example,
			// status 1 with started false sends "User_Abort".
			if (!started && playStatus == 1) {
				o.put("Status", "User_Abort");
			}
			else {
				o.put("Status", lookupName(playStatus, playStatusNames));
			}

			String type = getEntityType(item);
			o.put("Type", type);
			if ("RealTimes".equals(type) || "RealTimes_Suggested".equals(type)) {
				addRealTimeProperties(item, o);
			}

			addCommonProperties(o);
			track("Video_Play", o);            
		} catch (Exception e) {
			e.printStackTrace();
		}

        // Runs after any failure too, so stale buffering figures never carry into the next
        // playback.
        resetBufferStats();
		endEvent(event);
	}
	
	/**
	 * Not a timed event: uses the current origination and trigger, and the collection status
	 * names.
	 */
	public synchronized void trackDelete(MediaEntity item, int status) {
		try {
			JSONObject o = new JSONObject();
			
			o.put("Origination", getOriginationName(getOrigination()));
			o.put("Source", getSourceName(item));
			o.put("Trigger", lookupName(getTrigger(), triggerNames));
			o.put("Status", lookupName(status, collectionStatusNames));

			String type = getEntityType(item);
			o.put("Type", type);
			if ("RealTimes".equals(type) || "RealTimes_Suggested".equals(type)) {
				addRealTimeProperties(item, o);
			}			

			addCommonProperties(o);

			track("Delete", o);            
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null generation, selection or source value leaves that key out, since put with null
	 * removes the name. RT_Base_Type is added only when non-null.
	 */
	private void addRealTimeProperties(MediaEntity realTime, JSONObject o) throws JSONException {
		RTEventTrackerWrapper realTimeInfo = new RTEventTrackerWrapper(realTime);

		String generationType = realTimeInfo.getGroupType();
		String selectionType = realTimeInfo.getSelectionType();
		String baseType = realTimeInfo.getBucketType();
		String sourceId = realTimeInfo.getMediaUrl();

		o.put("RT_Generation_Type", generationType);
		o.put("RT_Selection_Type", selectionType);
		if (baseType != null) {
			o.put("RT_Base_Type", baseType);
		}
		o.put("RT_Source_id", sourceId);
	}

	/**
	 * Same state machine as trackDownload, keyed persistentId + "Send_To" + provider. Here every
	 * reported status, a pause included, ends the event.
	 */
	public synchronized void trackSendTo(MediaEntity item, int status, String provider, int target) {
		Event event = findEvent(item.getPersistentId() + "Send_To" + provider);

		if (event == null) {
			return;
		}

        switch (status) {

			case 7:
			{
				if (event.getStatus() == 0) {
					event.setStatus(7);
					event.startIdleTimer();
				}
				return;
			}

			case 2:
			{
				event.startActiveTimer();
				event.stopIdleTimer();
				return;
			}

			case 3:
			{
				// A pause while waiting or already paused is ignored without reporting.
				if (event.getStatus() == 7 || event.getStatus() == 3) {
					return;
				}
				event.stopActiveTimer();
				event.startIdleTimer();

				break;
			}

			case 4:
			{
				event.stopActiveTimer();
				break;
			}

			case 5:
			case 6:
			{
				// An abort or failure while still waiting stops idle time. After the transfer
				// started, it stops active time instead.
				if (event.getStatus() == 7) {
					event.stopIdleTimer();
					break;
				}
				event.stopActiveTimer();

				break;
			}

			default:
				return;
		}

        try {
			JSONObject o = new JSONObject();
			
			o.put("Origination", getOriginationName(event.getOrigination()));
			o.put("Source", getSourceName(item));
			// Destination is derived from the target's bit flags (see getSendDestination).
			o.put("Destination", getSendDestination(target));
			o.put("Trigger", lookupName(event.getTrigger(), triggerNames));
			o.put("Status", lookupName(status, sendStatusNames));
         
			addCommonProperties(o);
			track("Send_To", o);            
        } catch (Exception e) {
           e.printStackTrace();
        }

        // Reached for statuses 3, 4, 5 and 6, so a later Resumed for the same transfer needs a new
        // startEvent.
        endEvent(event);
	}

	/**
	 * Tracks adding MediaItems to a collection.
	 *
	 * @param collectionId - ID of collection created
	 * @param records - items used for filling in the collection
	 * @param status
	 */
	public synchronized <T extends MediaRecord> void trackAddToCollection(String collectionId, List<T> records, int status) {
		// Collection id as event key, as in trackCreateCollection. Type is the most common entity
		// type among the records.
		Event event = findEvent(collectionId);
		if (event == null) {
			return;
		}

		try {
			JSONObject o = new JSONObject();
			
			o.put("Origination", getOriginationName(event.getOrigination()));
			o.put("Trigger", lookupName(event.getTrigger(), triggerNames));
			o.put("Source", getDominantSource(records));
			o.put("Status", lookupName(status, collectionStatusNames));
			o.put("Type", getMostCommonSource(records));

			addCommonProperties(o);
			track("Add_To_Collection", o);            
		} catch (Exception e) {
			e.printStackTrace();
		}

		endEvent(event);
	}

	/**
	 * Each purchase wrapper adds Offer_Choice to the caller's map, then sends Purchase with its
	 * own Action value.
	 */
	public synchronized void trackUnsuccessfulPurchase(Offer currentOffer, Map<String, String> attributes) {
		putOfferChoice(currentOffer, attributes);
		trackPurchase("Unsuccessful_Purchase", currentOffer.getProductId(), attributes);
	}

	public synchronized void trackStartPurchase(Offer currentOffer, Map<String, String> attributes) {
		putOfferChoice(currentOffer, attributes);
		trackPurchase("Start_Purchase", currentOffer.getProductId(), attributes);
	}

	/**
	 * viewDetails overrides the action code. A null item is reported as source "None".
	 */
	public synchronized void trackSearch(String searchString, MediaEntity item, int actionCode, boolean viewDetails ) {
		try {
			JSONObject o = new JSONObject();
			
			o.put("Search_Term", searchString);
			o.put("Origination", getOriginationName(getOrigination()));
			o.put("Action", viewDetails ? "View_Details" : getActionName(actionCode));			
			o.put("Source", item != null ? getSourceName(item) : "None");											

			addCommonProperties(o);         
			track("Search", o);            
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Origination is the caller's code, not the stored one.
	 */
	public synchronized void trackAction(String action, int origination, String eventName) {
		try {
			JSONObject o = new JSONObject();

			o.put("Origination", getOriginationName(origination));
			o.put("Action", action);
						
			addCommonProperties(o);         
			track(eventName, o);            
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void trackCancelPurchase(Offer currentOffer, Map<String, String> attributes) {
		putOfferChoice(currentOffer, attributes);
		trackPurchase("Cancel_Purchase", currentOffer.getProductId(), attributes);
	}
	
	public synchronized void trackNotificationCenter(int shared, int likes, int comments) {
		try {
			JSONObject o = new JSONObject();
			
			// Origination is the fixed label "Sharing", not a looked-up code.
			o.put("Origination", "Sharing");
			o.put("Share_Count", shared);
			o.put("Like_Count", likes);
			o.put("Comment_Count", comments);

			addCommonProperties(o);         
			track("Notification_Center", o);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void trackComments(String action, int comment_len) {
		try {
			JSONObject o = new JSONObject();
			
			// Origination is the fixed label "Gallery".
			o.put("Origination", "Gallery");
			o.put("Action", action);
			o.put("String_Length", comment_len);

			addCommonProperties(o);         
			track("Comments", o);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void trackGallery(int videoCount, int photoCount, MediaItem item) {
		// Skips exactly one video with no photos; for example, (1, 0) is skipped while (1, 1) and
		// (0, 1) are sent.
		if (videoCount == 1 && photoCount == 0) {
			return; // Do not report if tap on a tile
		}

		try {
			JSONObject o = new JSONObject();
			
			o.put("Origination", getOriginationName(getOrigination()));
			o.put("Source", item != null ? getSourceName(item) : "None");
			o.put("Video_Count", videoCount);
			o.put("Photo_Count", photoCount);
			
			addCommonProperties(o);
			track("Gallery", o);				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds RealTime_Creator from the creator's counters. Origination 23 from the creator
	 * overrides the current origination, as in trackCollage.
	 */
	public void trackRealTimeCreator(RealTimesCreatorInfo creatorInfo) {
		try {
			JSONObject o = new JSONObject();
			addCommonProperties(o);

			String generationType = creatorInfo.getGenerationTypeInfo().getName();
			String selectionType = creatorInfo.getSelectionTypeInfo().getName();
			String baseType = creatorInfo.getBaseTypeInfo().getName();
			String sourceId = creatorInfo.getSourceId();

			o.put("RT_Generation_Type", generationType);
			o.put("RT_Selection_Type", selectionType);
			o.put("RT_Source_id", sourceId);

			// RT_Base_Type is sent only when the creator reports one.
			if (creatorInfo.hasBaseType()) {
				o.put("RT_Base_Type", baseType);
			}

			o.put("Saved", creatorInfo.isSaved());
			o.put("Saved_As", creatorInfo.getSavedAs());
			o.put("Select_Content", creatorInfo.getSelectContent());
			o.put("Change_duration", creatorInfo.getChangeDuration());
			o.put("Select_Filter", creatorInfo.getSelectFilter());
			o.put("Select_Music", creatorInfo.getSelectMusic());
			o.put("Select_Transition", creatorInfo.getSelectTransition());
			o.put("Video_Play", creatorInfo.getVideoPlayCount());
			o.put("Music", creatorInfo.getMusicCount());
			o.put("Video_Count", creatorInfo.getVideoCount());
			o.put("Photo_Count", creatorInfo.getPhotoCount());
			o.put("Item_Count", creatorInfo.getItemCount());
			o.put("Filter", creatorInfo.getFilter());
			o.put("Edit", creatorInfo.getEdit());
			o.put("Content_Length", creatorInfo.getContentLength());
			if(creatorInfo.getOriginationId() == 23){
				o.put("Origination", getOriginationName(23));
			}else{
				o.put("Origination", getOriginationName(getOrigination()));
			}

			o.put("Trim_Count", creatorInfo.getTrimCount());
			o.put("Copy_Scene_Count", creatorInfo.getCopySceneCount());
			o.put("Add_photo_count", creatorInfo.getAddPhotoCount());
			o.put("Add_video_count", creatorInfo.getAddVideoCount());
			o.put("Remove_photo_count", creatorInfo.getRemovePhotoCount());
			o.put("Remove_video_count", creatorInfo.getRemoveVideoCount());
			o.put("Reorder", creatorInfo.getReorder());

			track("RealTime_Creator", o);
		}
		catch (Exception e) {
			// Do nothing
		}
	}

	public synchronized void trackCameraRollStats(int videoCount, int photoCount) {
		// The time of the last report. The default 0 means the first call always reports.
		long lastTime = AppSettings.getLong("camera_roll_stats", 0);
		long newTime = System.currentTimeMillis();
		
		// 30 × 24 × 3600 = 2,592,000 fits an int, and the long literal makes the final product
		// 2,592,000,000 ms (30 days).
		long month = 30 * 24 * 3600 * 1000l;
		if (newTime - lastTime > month) {
			try {
				JSONObject o = new JSONObject();
				o.put("Video_Count", videoCount);
				o.put("Photo_Count", photoCount);
				addCommonProperties(o);
				track("Camera_Roll_Stats", o);
				
				// The timestamp is stored only after a successful send, so a failure retries on
				// the next call.
				AppSettings.putLong("camera_roll_stats", newTime);
				
			} catch (Exception e) {}
		}		
	}

	public void trackAutobackupPermission(boolean allow, String origination, String scenario)
	{
		try {
			JSONObject o = new JSONObject();
			addCommonProperties(o);

			// The caller's origination string is sent as given. FirstRun_Scenario is added only
			// when non-null.
			o.put("Status", allow ? "Allow" : "Disallow");
			o.put("Origination", origination);
			if (scenario != null) {
				o.put("FirstRun_Scenario", scenario);
			}

			track("Autobackup_Permission", o);
		} catch (Exception e) {}
	}

	/**
	 * Not a Mixpanel event: the action is logged as user activity on the cloud device.
	 */
	public void trackPlayback(String action, boolean viewed) {
		forwardPlayback(action, viewed, null);
	}
	
	public void forwardPlayback(String action, boolean viewed, String extraInfo) {

		// Device 8 is cast to CloudDevice. Nothing is logged when that device is absent.
		CloudDevice cloudDevice = (CloudDevice)DeviceManager.getInstance().getDevice(8);
		if (cloudDevice != null) {
			cloudDevice.logUserActivity(action, viewed, extraInfo);
		}
	}

	/**
	 * Photos report "view_photo", videos "play_video", and RealTimes groups
	 * "play_suggested_story". Any other entity sends nothing.
	 */
	public void trackView(MediaEntity entity) {
		if (entity == null) {
			return; // Nothing to report on
		}

		if (entity.isPhoto()) {
			trackPlayback("view_photo", ((MediaItem)entity).isViewed());
		}
		else if (entity.isVideo()) {
			trackPlayback("play_video", ((MediaItem)entity).isViewed());
		}
		else if (entity.isRealTimesGroup()) {
			// Suggested RT: Report "viewed" if all items are viewed
			RealTimesGroup rtElements = (RealTimesGroup)entity;
			// A group counts as viewed only when every item is. An empty group counts as viewed
			// because the loop never runs.
			boolean viewed = true;
			int count = rtElements.getItemCount();
			for (int i = 0; i < count; ++i) {
				if (!rtElements.getItem(i).isViewed()) {
					viewed = false;
					break;
				}
			}

			trackPlayback("play_suggested_story", viewed);
		}
	}

	public void trackCoviCoachmark(long interval) {
		try {
			JSONObject o = new JSONObject();
			addCommonProperties(o);
			o.put("CoVi_Coachmark_TimeInterval", interval);

			track("CoVi_Coachmark_Shown", o);
		} catch (Exception e) {}
	}

	/**
	 * Records delivery details of the asset on the pending Video_Play event.
	 */
	public synchronized void recordVideoDelivery(MediaItem item, MediaItem.ResolvedAsset asset) {
		// Stores delivery details on the pending Video_Play event, so it must run after startEvent
		// and before trackVideoPlay for that item.
		Event event = findEvent(item.getGlobalPersistentId() + "Video_Play");
		if (event == null) {
			return;
		}

		event.putProperty("Delivery", getDeliveryName(asset.getDeliveryType()));
		// Local delivery (type 0) gets only the Delivery name. Network details apply to streamed
		// assets.
		if (asset.getDeliveryType() != 0) {
			// Bearer and Operator are added only on a mobile network.
			if (NetworkManager.getInstance().isMobileNetwork()) {
				event.putProperty("Bearer", getNetworkSubtype());
				TelephonyManager telephony = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
				// The operator name is not reported for CDMA phones.
				if (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
					event.putProperty("Operator", telephony.getNetworkOperatorName());
				}
				else {
					event.putProperty("Operator", "Unknown");
				}
			}
			// Stored as an Integer so the copied JSONObject holds a number.
			event.putProperty("Max_Bitrate", Integer.valueOf(asset.getMaxBitrate()));
		}
	}

	public void alias(String alias, String original) {
		mixpanel.alias(alias, original);
	}

	/**
	 * Adds device and account properties to the event.
	 */
	private void addCommonProperties(JSONObject o) {
		// Device properties first, then account properties. Both include the user guid, as
		// user_guid and as account_ID.
		addDeviceProperties(o);
		addAccountProperties(o);
	}

	/**
	 * Adds necessary properties to allow JSON object for being tracked in a common app (cross-app) form.
	 */
	private void addDeviceProperties(JSONObject o) {
		// Any exception is caught and printed, so a partly filled object is still tracked.
		try {
			o.put("app", "Android " + FeatureFlags.getVersion());
			o.put("device_type", deviceType);
			o.put("device_class", deviceClass);
			o.put("platform", "Android V" + Build.VERSION.RELEASE);
			o.put("device_ID", deviceId);
			o.put("user_guid", getUserGuid());
			o.put("user_cloud", getCloudLabel());

			// Partner is omitted when the partner name is empty or null.
			String partnerName = AppConfiguration.getInstance().getPartnerName();
			if (IMPUtil.isNotEmpty(partnerName)) {
				o.put("Partner", partnerName);
			}
			// Add user information if we are signed in.
			if (UIUtils.isUserSignedIn()) {
				String userType = null;
				// UNLIMITED and UNLIMITED_STORIES share the label "Unlimited". Any other account
				// type leaves user_type out.
				switch (UIUtils.getAccountType()) {
					case FREE:
					 	userType = "Free";
						break;

					case PREMIUM:
						userType = "Premium";
						break;
					case UNLIMITED: // Add Unlimited and Unlimited stories to the same label.
					case UNLIMITED_STORIES:
						userType = "Unlimited";
						break;
				}

				if (userType != null) {
					o.put("user_type", userType);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds necessary data of application.
	 * @param o
	 */
	private void addAppProperties(JSONObject o) {
		// The subset of addDeviceProperties without identity, cloud, partner or user fields.
		try {
			o.put("app", "Android " + FeatureFlags.getVersion());
			o.put("device_type", deviceType);
			o.put("device_class", deviceClass);
			o.put("platform", "Android V" + Build.VERSION.RELEASE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds account properties.
	 */
	private void addAccountProperties(JSONObject o) {
		try {
			// accumulated_revenue_direct is always sent as an empty string.
			o.put("accumulated_revenue_direct", "");
			o.put("account_ID", getUserGuid());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unmapped codes become "Unknown"; for example, lookupName(8, triggerNames) returns "Unknown".
	 */
	private String lookupName(int input, HashMap<Integer, String> nameMap) {
		
		String value = nameMap.get(input);

		final String UNKNOWN = "Unknown";
		if( value == null) {
			value = UNKNOWN;
		}
			
		return value;
	}
	
	/**
	 * Linear search by exact name, returning the first match or null. Track methods return early
	 * on null.
	 */
	public synchronized Event findEvent(String eventName) {

		for (Event event: pendingEvents) {
			if (event.getName().equals(eventName)) {
				return event;
			} 
		}

		return null;
	}
	
	/**
	 * Captures the current origination and trigger for the new event. If the name is already
	 * pending, it returns null and the existing event keeps its values and timers.
	 */
	public synchronized Event startEvent(String eventName) {
		
		Event event = null;
		
		int origination = getOrigination();
		int trigger = getTrigger();

		if (findEvent(eventName) == null) {
			event = new Event(origination, trigger, eventName);
			
			pendingEvents.add(event);
		}
		
		return event;
	}
	
	/**
	 * Removes the event if it is in the list and does nothing otherwise.
	 */
	public synchronized void endEvent(Event event) {
		pendingEvents.remove(event);
	}
	
	/**
	 * Before playback starts, this marks the start of initial buffering, so repeated calls just
	 * move the start time. Afterwards, each call opens a rebuffer and counts it.
	 */
	public synchronized void recordBufferStart() {
		
		//We need 1 buffering at start and other in seek or stall
		if (!started) {
			bufferStart = SystemClock.elapsedRealtime();
		}
		else {
			rebufferStart = SystemClock.elapsedRealtime();
			rebufferCount++;
		}

	}
	
	/** Accumulate the reBufferTime */
	public synchronized void accumulateRebuffer() {
		// Adds the open rebuffer to the total; for example, a start at 10,000 with the clock at
		// 10,750 adds 750 ms. Then it marks none as open.
		if (rebufferStart != 0) {
			rebufferTime += (SystemClock.elapsedRealtime() - rebufferStart);
			rebufferStart = 0;
		}
	}

	/**
	 * Only while remote playback is active. The first call closes initial buffering and sets
	 * started; later calls close the current rebuffer.
	 */
	public synchronized void recordPlaybackStall() {
		
		if (isRemoteActive()) {
			if (!started) {
				// For example, bufferStart 5,000 with the clock at 6,200 gives bufferTime 1,200
				// ms.
				bufferTime = SystemClock.elapsedRealtime() - bufferStart;
				bufferStart = 0;
				started = true;
			}
			else {
				rebufferTime += (SystemClock.elapsedRealtime() - rebufferStart);
				rebufferStart = 0;
			}
		}
	} 
	
	/**
	 * General internal tracker
	 * @param name
	 * @param properties
	 */
	private void track(String name, JSONObject properties) {
		
		// Events are dropped without error when no Mixpanel instance exists.
		if (mixpanel != null) {			
			mixpanel.track(name, properties);
	        
	    	// The full payload is logged only when verbose logging is enabled for the tag.
	    	if (Logger.isLoggable("RP-Mixpanel", Log.VERBOSE))  {
	    		Logger.debug("RP-Mixpanel", "track(" + name + ", " + properties + ")");
	    	}
		}
	}
		
	/**
	 * Formats a duration in milliseconds as HH:mm:ss.
	 * @param timeInMs
	 * @return
	 */
	private static String formatDuration(long timeInMs) {
		// Each field is reduced modulo its unit, so hours wrap at 24; for example, 90,000,000 ms
		// (25 hours) formats as "01:00:00".
		int hours = (int) (TimeUnit.MILLISECONDS.toHours(timeInMs) % 24);
		int minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(timeInMs) % 60);
		int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(timeInMs) % 60);
		return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
	}
	
	private String formatMegabytes(long bytes) {
		// Locale.US keeps the decimal point a dot; for example, 1,572,864 bytes gives "1.50".
		return String.format(Locale.US, "%.2f", bytes / (1024.0 * 1024.0));
	}

	/**
	 * Returns container-codec-audio. Items with device bit 0x200 use code 1 for all three
	 * ("MP4-H264-AAC") whatever their own types are.
	 */
	private String getFormatString(MediaItem item) {
		String codecString = null;
		String mimeString = null;
		String containerString = null;

		if ((item.getDeviceCode() & 0x200) != 0) {
			codecString = getVideoCodec(1);
			mimeString = getVideoContainer(1);
			containerString = getAudioFormat(1);
		}
		else {
			codecString = getVideoCodec(item.getVideoCodecType());
			mimeString = getVideoContainer(item.getContainerType());
			containerString = getAudioFormat(item.getAudioCodecType());
		}

		// Unmapped codes come back null and are written as "unknown"; for example, video codec 3
		// gives "MP4-unknown-AAC" for container 1 and audio 1.
		if (mimeString == null) {
			mimeString = "unknown";
		}
		if (codecString == null) {
			codecString = "unknown";
		}
		if (containerString == null) {
			containerString = "unknown";
		}
		return mimeString + '-' + codecString + '-' + containerString;
	}

	/**
	 * Tests run in order and the first match wins. For example, device code 8 with share state 4
	 * gives Shared_with_me, while share state 5 (bit 1 set) falls through to "Cloud".
	 */
	private String getSourceName(MediaEntity item) {
		
		int deviceCode = item.getDeviceCode();
		
		if((deviceCode & 8) != 0 && (item.getShareState() & 4) != 0 && (item.getShareState() & 1) == 0)
			return "Shared_with_me";
		else if((deviceCode & 0x8003) != 0) {
			
			// Entities that are not a MediaItem keep flags 0 and are reported as Local_Other.
			int sourceFlags = 0;
			
			if (item instanceof MediaItem) {
				sourceFlags = ((MediaItem)item).getSourceFlags();
			}
			
			if ((sourceFlags & 8) != 0) {
				return "Local_Camera";
			}
			else if ((sourceFlags & 2) != 0) {
				return "Local_Download";
			}
			else {
				return "Local_Other";
			}
		}
		else if((deviceCode & 0x10) != 0)
			return "Connected_Mobile";
		else if((deviceCode & 4) != 0)
			return "Connected_PC";
		else if((deviceCode & 8) != 0)
			return "Cloud";
		else if((deviceCode & 0x200) != 0)
			return "Facebook";
		else
			return "Unknown";
	}
	
	/**
	 * Codec codes are single bits, plus -1 for ANY. Any other value returns null, which
	 * getFormatString turns into "unknown".
	 */
	private String getVideoCodec(int videoCodecType) {
		String codecString = null;

		switch (videoCodecType) {
			case 0:
				codecString = "NONE";
				break;
			case 1:
				codecString = "H264";
				break;
			case 2:
				codecString = "MPEG4";
				break;
			case 4:
				codecString = "VP6";
				break;
			case 8:
				codecString = "WebM";
				break;
			case 16:
				codecString = "RV20";
				break;
			case 32:
				codecString = "RV30";
				break;
			case 64:
				codecString = "RV40";
				break;
			case 128:
				codecString = "WMV1";
				break;
			case 256:
				codecString = "WMV2";
				break;
			case 512:
				codecString = "WMV3";
				break;					
			case 1024:
				codecString = "WVC1";
				break;
			case 2048:
				codecString = "MP43";
				break;
			case 4096:
				codecString = "DIV2";
				break;
			case -1:
				codecString = "ANY";
				break;
			case 16384:
				codecString = "OTHER";
				break;
		}
		
		return codecString;
	}
	
	/**
	 * Same scheme as getVideoCodec. Unlisted codes return null.
	 */
	private String getAudioFormat(int audioFormatType) {
		String formatString = null;

		switch (audioFormatType) {
		case 0:
			formatString = "NONE";
			break;
		case 1:
			formatString = "AAC";
			break;
		case 4:
			formatString = "AC3";
			break;
		case 2:
			formatString = "MP3";
			break;
		case 64:
			formatString = "Atrc";
			break;
		case 16:
			formatString = "Cook";
			break;
		case 8:
			formatString = "Raac";
			break;
		case 128:
			formatString = "Ralf";
			break;
		case 32:
			formatString = "Sipr";
			break;
		case 512:
			formatString = "162";
			break;
		case 256:
			formatString = "161";
			break;
		case -1:
			formatString = "ANY";
			break;
		case 16384:
			formatString = "OTHER";
			break;
		}
		
		return formatString;
	}
	
	/**
	 * Width and height joined with "x"; for example, 1920 and 1080 give "1920x1080".
	 */
	private String getResolutionString(MediaItem item) {
		return item.getWidth() + "x" + item.getHeight();
	}

	/**
	 * Counts entity types, not sources. With equal counts, the first type in HashMap iteration
	 * order wins because the test is strictly greater. An empty list returns "UNKNOWN".
	 */
	private <T extends MediaRecord> String getMostCommonSource(List<T> records) {

		HashMap<String, Integer> types = new HashMap<>();

		String mcs = "UNKNOWN";
		int mcc = 0;

		for(MediaRecord i : records)
		{

			String mrType = getEntityType(i);

			int count = 0;
			if (types.containsKey(mrType)) {
				count = types.get(mrType);
			}

			count++;
			types.put(mrType, count);
		}

		for (Map.Entry<String, Integer> e : types.entrySet()) {
			if (e.getValue() > mcc)  {
				mcc = e.getValue();
				mcs = e.getKey();
			}
		}

		return mcs;
	}

	/**
	 * Tallies records into eight source buckets and returns the largest. A null or empty list
	 * returns "Null".
	 */
	private <T extends MediaRecord> String getDominantSource(List<T> records)	{

		if (records == null || records.size() == 0) {
			return "Null";
		}

		int inShared = 0;
		int inLocalOther = 0;
		int inLocalDevice = 0;
		int inLocalDownload = 0;

		int inConnectedMobile = 0;

		int inConnectedPC = 0;

		int inCloud = 0;
		
		int inFB = 0;

		for(MediaRecord mr : records) {
			// A group adds its item count to Cloud instead of counting as one record.
			if(mr instanceof MediaItemGroup)	{
				inCloud += ((MediaItemGroup)mr).getItemCount();
			} else {
				
				MediaItem mi = (MediaItem)mr;
				int deviceCode = mi.getDeviceCode();
				int sourceFlags = mi.getSourceFlags();
				
				// Share-state bit 4 alone marks an item as shared here, unlike getSourceName,
				// which also requires device bit 8 and a clear bit 1. Items matching no bit are
				// not counted.
				if((mi.getShareState() & 4) != 0)
					inShared++;
				else if((deviceCode & 8) != 0)
					inCloud++;
				else if((deviceCode & 0x8003) != 0) {
					if ((sourceFlags & 8) != 0) {
						inLocalDevice++;
					}
					else if ((sourceFlags & 2) != 0) {
						inLocalDownload++;
					}
					else {
						inLocalOther++;
					}
				} else if((deviceCode & 0x10) != 0)
					inConnectedMobile++;
				
				else if((deviceCode & 4) != 0)
					inConnectedPC++;
				
				else if((deviceCode & 0x200) != 0)
					inFB++;
			}
		}

		// TreeMap keys are sorted, so the scan starts at "Cloud". With the strict comparison, ties
		// go to the alphabetically earliest name; for example, 2 Facebook and 2 Local_Camera give
		// Facebook, and all zeros give Cloud.
		TreeMap<String, Integer> sources = new TreeMap<>();
		sources.put("Local_Camera", inLocalDevice);			
		sources.put("Local_Download", inLocalDownload);
		sources.put("Local_Other", inLocalOther);
		sources.put("Connected_Mobile", inConnectedMobile);
		sources.put("Connected_PC", inConnectedPC);
		sources.put("Cloud", inCloud);
		sources.put("Facebook", inFB);
		sources.put("Shared_with_me", inShared);
		
		String dominant = sources.firstKey();
		for (Map.Entry<String, Integer> e : sources.entrySet()) {
			if (e.getValue() > sources.get(dominant)) {
				dominant = e.getKey();
			}
		}
		return dominant;
	}

	/**
	 * Order matters: collage checks come before photo, and RealTimes video before plain video, so
	 * those entities get the more specific label. Records that are not a MediaEntity are
	 * "Unknown".
	 */
	private <T extends MediaRecord> String getEntityType(T record) {
		if (record instanceof MediaEntity) {
			MediaEntity entity = (MediaEntity) record;
			if (entity.isCollage() || entity.isCollagePhoto()) {
				return "RealTimes_Collage";
			}
			if (entity.isPhoto()) {
				return "Photo";
			}
			if (entity.isEvent()) {
				return "Event";
			}
			if (entity.isAlbum()) {
				return "Album";
			}
			if (entity.isRealTimesGroup()) {
				if (entity.isSavedStory()) {
					return "RealTimes";
				}
				return "RealTimes_Suggested";
			}
			if (entity.isRealTimesVideo()) {
				return "RealTimes";
			}
			if (entity.isVideo()) {
				return "Video";
			}
		}
		return "Unknown";
	}
	
	/**
	 * Unlisted action codes are sent as "Unknown".
	 */
	private String getActionName(int actionCode) {
		String action = "Unknown";
		
		switch(actionCode) {
			case 0:action = "None"; break;
			case 1:action = "Share"; break;
			case 2:action = "Unshare"; break;
			case 3:action = "Play"; break;
			case 4:action = "Rename"; break;
			case 5:action = "Delete"; break;
			case 6:action = "Download"; break;
			case 18:action = "Add_To_Collection"; break;
		}
		
		return action;
	}

	/**
	 * Only 2048 and 16777216 have their own names. Any other type is "Event".
	 */
	public static String getCollectionTypeName(int type) {
		if (type == 2048) {
			return "Trip";
		}
		if (type == 16777216) {
			return "Lookback";
		}
		return "Event";
	}

	/**
	 * Bit 0x10 wins over bit 4; for example, 0x14 gives Connected_Mobile. With neither bit set,
	 * the default label is used.
	 */
	private String getSendDestination(int destination) {
		
		String action = "Connected__Other";
		
		if ( (destination & 0x10) != 0) {
			action = "Connected_Mobile"; 
		}
		else if ( (destination & 4) != 0) {
			action = "Connected_PC";
		}
		
		return action;
	}

	/**
	 * Unlisted container codes return null, which getFormatString turns into "unknown".
	 */
	private String getVideoContainer(int containerType) {
		
		String containerName = null;

		switch(containerType) {
			case 0:
				containerName = "UNKNOWN";
				break;
			case 1:
				containerName = "MP4";
				break;
			case 2:
				containerName = "MOV";
				break;
			case 5:
				containerName = "MKV";
				break;
			case 6:
				containerName = "FLV";
				break;
			case 9:
				containerName = "RM";
				break;
			case 4:
				containerName = "AVI";
				break;
			case 3:
				containerName = "DMF";
				break;
			case 8:
				containerName = "TS";
				break;			
			case 11:
				containerName = "MPEGPS";
				break;
			case 13:
				containerName = "MPEGRAW";
				break;
			case 12:
				containerName = "WEBM";
				break;
			case 10:
				containerName = "WMV";
				break;
			case -1:
				containerName = "OTHER";
				break;
		}

		return containerName;
	}

	/**
	 * Returns the name of an origination code.
	 * @param originationCode
	 * @return
	 */
	private String getOriginationName(int originationCode) {
		
		//code look up
		String originationName = "Unknown";
		// Codes 5 and 14 share Photos_Videos, and 24 and 25 share People. Unlisted codes stay
		// "Unknown".
		switch (originationCode) {
		case 4: originationName = "Shared"; break;
		case 9: originationName = "Shared_By_All"; break;
		case 0: originationName = "Albums"; break;
		case 15: originationName = "Cloud"; break;
        case 23: originationName = "Plus_action"; break;
		case 2: originationName = "First_Run"; break;
		case 7: originationName = "Settings"; break;
		case 8: originationName = "Video_Player"; break;
		case 20: originationName = "Stories";break;
		case 5: originationName = "Photos_Videos";break;
		case 18: originationName = "Remote_Device";break;
		case 21 : originationName = "Notification_Center";break;
		case 17: originationName = "Local_Storage";break;
		case 14: originationName = "Photos_Videos";break;
		case 24: originationName = "People";break;
		case 25: originationName = "People";break;
		case 12: originationName = "Facebook";break;
		case 19: originationName = "Push_Notification";break;
		case 22: originationName = "Side_Panel"; break;
		case 13: originationName = "Empty_Collection"; break;
		}

		return originationName;
	}

	private String getDeliveryName(int deliveryType) {
		// Type 0 is Local, and recordVideoDelivery skips network details for it. Unlisted types
		// are "Other".
		switch (deliveryType) {
			case 0:
				return "Local";
			case 1:
				return "HLS";
			case 2:
				return "PD";
			case 3:
				return "HLS_Live";
			default:
				return "Other";
		}
	}

	/**
	 * Private method for tracking Installation event common log
	 * @param type - Type of ping Update/New.
	 */
	private void trackInstallPing(String type) {
		// Install_Ping carries only Type plus the common properties.
		try {
			JSONObject o = new JSONObject();
			
			addCommonProperties(o);
			o.put("Type", type);

			track("Install_Ping", o);
		} catch (Exception e) {}

	}
	
	/**
	 * Sends an install ping when the app version differs from the last reported one.
	 */
	private void trackInstallIfVersionChanged(String msg) {
		// The version is stored only after the ping, so each version is reported once across both
		// install calls.
		String currentVersion = FeatureFlags.getVersion();
		if (!currentVersion.equals(getLastReportedVersion())) {
			trackInstallPing(msg);
			AppSettings.putString("LastReportedAppVersion", currentVersion);
		}
	}

	/**
	 * Tracks a Purchase event.
	 * @param action String
	 * @param productId String
	 * @param values additional properties
	 */

	private void trackPurchase(String action, String productId, Map<String, String> values) {
		// Caller values are added after Action and Product_Id, so a caller key with either name
		// replaces it. The common properties are added last and override everything.
		try {
			JSONObject o = new JSONObject();

			o.put("Action", action);
			o.put("Product_Id", productId);

			if (values != null) {
				for (String k: values.keySet()) {
					o.put(k, values.get(k));
				}
			}
			
			addCommonProperties(o);
			track("Purchase", o);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Offers are compared by reference, and the first matching branch wins. An offer that matches
	 * none leaves the map unchanged.
	 */
	private void putOfferChoice(Offer currentOffer, Map<String, String> attributes) {
		GooglePlayPurchase googlePlay = GooglePlayPurchase.getInstance();
		VerizonPartnerBilling vzw = new VerizonPartnerBilling();

		if (currentOffer == googlePlay.getSingleOffer() || currentOffer == vzw.getStoryOffer()) {
			attributes.put("Offer_Choice", "RT_Story_1x");
		}
		else if (currentOffer == googlePlay.getCurrentOffer() || currentOffer == googlePlay.getCurrentBundleOffer()) {
			attributes.put("Offer_Choice", "Premium");
		}
		else if (currentOffer == googlePlay.getUnlimitedOffer() || currentOffer == googlePlay.getUnlimitedBundleOffer()) {
			attributes.put("Offer_Choice", "Unlimited");
		}
		else if (currentOffer == vzw.getSubscriptionOffer()) {
			attributes.put("Offer_Choice", "Northwind_Unlimited_Stories");
		}
	}

	/**
	 * Identifies both the event stream and People only when the id differs from the current
	 * distinct id, but marks the tracker identified in either case. Nothing changes without
	 * Mixpanel.
	 */
	private void setIdentity(String mixpanelIdentity) {
		if (mixpanel != null) {
			Logger.debug("RP-Mixpanel", "Mixpanel identity: " + mixpanelIdentity);
			if (!mixpanelIdentity.equals(mixpanel.getDistinctId())) {
				mixpanel.identify(mixpanelIdentity);
				mixpanel.getPeople().identify(mixpanelIdentity);
			}

			identified = true;
		}
	}

	/**
	 * Makes sure an identity is set before registering the push id, so the id is attached to that
	 * profile.
	 */
	public void setPushRegistrationId(String registrationId) {
		if (mixpanel != null) {
			if (!identified) {
				identifyUser();
			}
			People people = mixpanel.getPeople();

			if (people != null) {
				people.setPushRegistrationId(registrationId);
			}
		}
	}

	/**
	 * Signed-in users only. The timestamp is the moment identifyUser runs.
	 */
	public void setLastActivated() {
		if (!UIUtils.isUserSignedIn()) {
			return;
		}

		if (mixpanel == null) {
			return;
		}

		People people = mixpanel.getPeople();
		if (people == null) {
			return;
		}

		people.set("last_activated", new Date());
	}

	/**
	 * Signed-in users only. The partner is set only when the name is non-empty.
	 */
	public void setPartner() {
		if (!UIUtils.isUserSignedIn()) {
			return;
		}

		if(mixpanel == null) {
			return;
		}

		People people = mixpanel.getPeople();
		if (people == null) {
			return;
		}

		final String partnerName = AppConfiguration.getInstance().getPartnerName();
		if ((null != partnerName) && !partnerName.isEmpty()) {
			people.set("partner", partnerName);
		}
	}

	/**
	 * Signed-in users only. partner_sdk is set only when AppConfig reports the cloud-app build.
	 */
	public void setPartnerSdk() {
		if (!UIUtils.isUserSignedIn()) {
			return;
		}

		if(mixpanel == null) {
			return;
		}

		People people = mixpanel.getPeople();
		if (people == null) {
			return;
		}

		if (AppConfig.isVerizonCloud()) {
			people.set("partner_sdk", "Northwind_CloudApp");
		}
	}

	/**
	 * Taken from the default locale; for example, en_US sets region "US" and language "en".
	 */
	public void setRegionAndLanguage() {
		if(mixpanel == null) {
			return;
		}

		People people = mixpanel.getPeople();
		if (people == null) {
			return;
		}

		Locale locale = Locale.getDefault();

		people.set("region", locale.getCountry());
		people.set("language", locale.getLanguage());
	}

	/**
	 * Origination labels for trackEmojimaticsOrigin. getName() is sent as the Origination
	 * property.
	 */
	public enum EmojimaticsOrigination {
		PHOTOS_VIDEOS("Photos_Videos"),
		STORIES("Stories");

		private String mName;

		EmojimaticsOrigination(String name) {
			mName = name;
		}

		public String getName() {
			return mName;
		}
	}

	public enum Partner {
		VERIZON_JMA("Northwind_JMA"),
		VERIZON_CLOUD("Northwind_CloudApp"),
		VERIZON_STANDALONE("Northwind_StandaloneSDK"),
		KDDI("Contoso"),
		VIVO("Fabrikam");

		private String mName;

		Partner(String name) {
			mName = name;
		}

		public String getName() {
			return mName;
		}
	}

	/*
	 * Calls under the names the app's screens use.
	 */

	private static Activity attachedActivity;
	/**
	 * Only set and read through setPlaybackActive and isPlaybackActive. Tracking does not use it.
	 */
	private boolean playbackActive;
	/**
	 * Maximum number of items logItem reports for the current operation. 0 means no limit.
	 */
	private int operationLimit;
	/**
	 * Items reported so far for the current operation. beginOperation resets it to 0.
	 */
	private int operationItemCount;

	/**
	 * Same reference counting as init(), so each call needs a matching shutdown() or release().
	 */
	public static void initialize(Context context) {
		init(context);
	}

	public static void shutdown() {
		release();
	}

	/** The activity in front, which Mixpanel's in-app notifications are shown over. */
	public static synchronized void attach(Activity activity) {
		// Each attach counts as an init(), so it must be paired with detach(). The activity's
		// context is used only if this call creates the instance.
		init(activity);
		attachedActivity = activity;
		// When an instance exists, pending Mixpanel notifications and surveys are shown over the
		// new activity.
		if (instance != null && activity != null) {
			instance.showMixpanelNotifications(activity);
		}
	}

	/**
	 * Clears the stored activity and gives back the count taken by attach().
	 */
	public static synchronized void detach() {
		attachedActivity = null;
		release();
	}

	/**
	 * Lower-case hex with a 0x prefix; for example, 255 gives "0xff" and -1 gives "0xffffffff".
	 */
	public static String describeFlags(int flags) {
		return "0x" + Integer.toHexString(flags);
	}

	public void trackAppLaunch() {
		trackEvent("App_Launch");
	}

	public void trackPermissionRequest() {
		trackEvent("Permission_Request");
	}

	/**
	 * Reported as Unsuccessful_Purchase.
	 */
	public synchronized void trackPurchaseFailed(Offer currentOffer, Map<String, String> attributes) {
		trackUnsuccessfulPurchase(currentOffer, attributes);
	}

	/**
	 * Reported as Cancel_Purchase.
	 */
	public synchronized void trackPurchaseCancelled(Offer currentOffer, Map<String, String> attributes) {
		trackCancelPurchase(currentOffer, attributes);
	}

	public synchronized void trackPurchaseCompleted(Offer currentOffer, Map<String, String> attributes) {
		putOfferChoice(currentOffer, attributes);
		// Purchase_Completed is a separate Action value from the Successful_Purchase sent by
		// trackSameOrigin.
		trackPurchase("Purchase_Completed", currentOffer.getProductId(), attributes);
	}

	/** An event from a screen opened from origination. */
	public synchronized void logEvent(String eventName, int origination) {
		// The origination stays set after this call, so later events and startEvent calls use it
		// too.
		setOrigination(origination);
		trackEvent(eventName);
	}

	/**
	 * Source and Flags become string properties. A null argument leaves that key out of the event.
	 */
	public synchronized void logEvent(String source, String eventName, String flags) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("Source", source);
		map.put("Flags", flags);
		trackWithMap(eventName, map);
	}

	/** Starts the timed event of an operation; the log* calls below end it. */
	public synchronized void beginOperation(String operationName) {
		// Opens a timed event under the operation name and resets the item counter and limit.
		// trackDownload, reached through logItem, looks events up by each item's own download key.
		startEvent(operationName);
		operationLimit = 0;
		operationItemCount = 0;
	}

	/** The most items of the operation that are reported one by one (0: all). */
	public synchronized void setLimit(int limit) {
		operationLimit = limit;
	}

	public synchronized void logItem(MediaItem item, int status) {
		// Once the limit is reached, items are dropped; for example, with limit 3 the fourth and
		// later calls return without tracking.
		if (operationLimit > 0 && operationItemCount >= operationLimit) {
			return;
		}
		// Incremented only for items that are passed on, so the count equals the number reported.
		operationItemCount++;
		trackDownload(item, status);
	}

	public synchronized <T extends MediaRecord> void logCollection(String operationName, List<T> groups, int status) {
		// The operation name serves as the collection id that keys the timed event.
		trackCreateCollection(operationName, groups, status);
	}

	public synchronized <T extends MediaRecord> void logShare(String operationName, List<T> records, int status) {
		// Reported as Add_To_Collection, using the operation name as the event key.
		trackAddToCollection(operationName, records, status);
	}

	/** Marks a started event (by name) for the tracking call that ends it. */
	public synchronized void recordEvent(String eventName) {
		// Returns nothing, so a name that is already pending is left as it was.
		startEvent(eventName);
	}

	public synchronized void setPlaybackActive(boolean active) {
		playbackActive = active;
	}

	public synchronized boolean isPlaybackActive() {
		return playbackActive;
	}

	/**
	 * The playback target is the same field read by trackVideoPlay.
	 */
	public synchronized void setPlaybackTarget(String target) {
		setTarget(target);
	}

	/**
	 * Share source, navigation origin and event category all write the same origination or trigger
	 * fields.
	 */
	public synchronized void setShareSource(int origination) {
		setOrigination(origination);
	}

	public synchronized void setNavigationOrigin(int origination) {
		setOrigination(origination);
	}

	public synchronized void setEventCategory(int trigger) {
		setTrigger(trigger);
	}

	/**
	 * The three media-view aliases all go to trackView.
	 */
	public void trackMediaViewed(MediaEntity entity) {
		trackView(entity);
	}

	public void reportPlaybackActivity(MediaEntity entity) {
		trackView(entity);
	}

	public void trackPlaybackActivity(MediaEntity entity) {
		trackView(entity);
	}

	public synchronized void onProgressShown() {
		// A progress indicator appearing counts as buffering, either initial or a rebuffer,
		// depending on started.
		recordBufferStart();
	}

	public synchronized void onProgressHidden() {
		// Hiding progress closes only a rebuffer. Initial buffering is closed by
		// recordPlaybackStall.
		accumulateRebuffer();
	}

	public synchronized void trackPlaybackFinished(MediaItem item, long playTime, int status) {
		// Reports and ends the item's Video_Play event.
		trackVideoPlay(item, playTime, status);
	}

	public synchronized void trackMediaItemResolved(MediaItem item, MediaItem.ResolvedAsset asset) {
		// Must run before trackPlaybackFinished for the same item, or its delivery details miss
		// the report.
		recordVideoDelivery(item, asset);
	}

	public void trackGalleryViewCounts(int videoCount, int photoCount, MediaItem item) {
		// Single-video counts are still skipped by trackGallery.
		trackGallery(videoCount, photoCount, item);
	}

	public void trackEmojimaticsOrigination(EmojimaticsOrigination origination) {
		trackEmojimaticsOrigin(origination);
	}

	public void trackEmojisShown(int count) {
		Map<String, String> map = new HashMap<String, String>();
		// The count travels as a decimal string, so Count is sent as text, not as a number.
		map.put("Count", String.valueOf(count));
		trackWithMap("Emojis_Shown", map);
	}

	public void trackCoViShare() {
		trackEvent("CoVi_Share");
	}

	/**
	 * Same state handling as trackDownload.
	 */
	public synchronized void trackDownloadState(MediaItem item, int state) {
		trackDownload(item, state);
	}

	/**
	 * Same state handling as trackSendTo, keyed by item and provider.
	 */
	public synchronized void trackTransferState(MediaItem item, int state, String provider, int target) {
		trackSendTo(item, state, provider, target);
	}

	/** Sends what Mixpanel has queued. */
	public synchronized void flush() {
		// Sends Mixpanel's queue now. It does nothing when no instance exists.
		if (mixpanel != null) {
			mixpanel.flush();
		}
	}
}
