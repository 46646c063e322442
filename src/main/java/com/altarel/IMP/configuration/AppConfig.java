/*
 * Supplies app-wide settings: per-build feature toggles, storage folder names, purchase-screen
 * feature lists, featured music assets and a set of small persisted flags. The constructor fills
 * two enum-keyed maps from ConfigDefaults and then builds each feature array once through
 * overridable factory methods. Subclasses change behaviour by overriding those factories, the
 * public hooks, or by calling setOption and setLocation after construction. The static helpers
 * read and write flags in the inherited key-value store and need no instance. Every read and write
 * of the two maps goes through synchronized methods, so all of them lock on the config object.
 */
package com.altarel.IMP.configuration;

import android.content.Context;
import android.content.res.Resources;
import android.ex.chips.RecipientEntry;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;

import com.altarel.IMP.activity.gallery.RealTimesPresenterPage;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.cloud.CloudPlanChecker;
import com.altarel.util.EventTracker2;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.Notification;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.purchase.BillingChannel;
import com.altarel.IMP.purchase.GooglePlayPurchase;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.viewcontroller.AccountInfoConfiguration;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import base.app.api.social.StoryOwner;
import com.altarel.IMP.suggestedstories.StoryParticipant;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for concrete configurations: most public methods are hooks with a base answer, and many
 * answers are read from the options map by one enum key.
 */
public abstract class AppConfig extends AppSettings {

	/**
	 * Provider injected through setPartnerProvider; only getConfiguredPartnerId reads it, while
	 * getPartnerId and getPartnerName go to the PartnerProvider singleton.
	 */
	protected PartnerProvider partnerProvider;

	/**
	 * One Boolean per ConfigurationOptions constant, sized to the enum; it is read and written
	 * only under the object lock.
	 */
	private final Map<ConfigurationOptions, Boolean> options;
	/**
	 * Folder names, not full paths, keyed by StorageLocations; the directory methods join them to
	 * the files folder or to external storage.
	 */
	private final Map<StorageLocations, String> locations;

	/**
	 * Prepended to the key that stores the sharing confirmation, so configurations with different
	 * prefixes keep separate flags.
	 */
	private final String prefix;

	/**
	 * Cached result of computeCheckTime; zero means it has not been computed yet.
	 */
	protected long cachedCheckTime;
	/**
	 * Zero means unset; the first getTimeout call replaces it with 30 seconds in milliseconds.
	 */
	protected long timeout;
	/**
	 * Returned as is by getMaxDuration; nothing in this class changes it after the constructor.
	 */
	protected long maxDuration;

    /**
     * String resource ids of feature lines for purchase screens; each array is built once in the
     * constructor and its getter hands out that same array instance, so a caller that edits it
     * changes what every later caller sees.
     */
    protected int[] overrideFeatures;
    protected int[] unlimitedFamilyFeatures;

    protected int[] defaultFeatures;
    protected int[] unlimitedFeatures;

    protected int[] storageFeatures;
    protected int[] storageBaseFeatures;
    protected int[] familyStorageFeatures;
    protected int[] storageFullFeatures;
    protected int[] unlimitedFamilyFeatures2;

	/**
	 * Order matters here: both maps must exist before loadDefaults writes to them. The factory
	 * calls are virtual, so a subclass override runs before that subclass's own field initializers
	 * and must not rely on them.
	 */
	protected AppConfig(String p) {
		prefix = p;

		// Capacity equals the number of enum constants, so a full set of entries fits without
		// rehashing.
		options = new HashMap<ConfigurationOptions, Boolean>(ConfigurationOptions.values().length);
		locations = new HashMap<StorageLocations, String>(StorageLocations.values().length);

		cachedCheckTime = 0;
		timeout = 0;
		maxDuration = 40000;

		// Fills the maps before the feature factories run, so an override that reads an option
		// already sees its default.
		loadDefaults();

        // Each assignment calls a factory a subclass may override; createOverrideFeatures returns
        // null here, so getOverrideFeatures stays null unless a subclass supplies an array.
        overrideFeatures = createOverrideFeatures();
        unlimitedFamilyFeatures = createUnlimitedFamilyFeatures();

        defaultFeatures = createDefaultFeatures();
        unlimitedFeatures = createUnlimitedFeatures();

        storageFeatures = createStorageFeatures();
        storageBaseFeatures = createStorageBaseFeatures();
        familyStorageFeatures = createFamilyStorageFeatures();
        storageFullFeatures = createStorageFullFeatures();
        unlimitedFamilyFeatures2 = createUnlimitedFamilyFeatures2();
	}

	/**
	 * Fills the option and storage location maps with the default values
     */
    protected void loadDefaults() {
		// Every default is copied through setOption, so a later setOption call on the same key,
		// for example from a subclass constructor, replaces it.
		Map<ConfigurationOptions, Boolean> defaultConfig = (new ConfigDefaults()).getConfigurationOptions();

		// Only keys present in the defaults get an entry; getOption unboxes the stored value, so
		// an option read with no entry would throw a NullPointerException.
		for (ConfigurationOptions p: defaultConfig.keySet())
			setOption(p, defaultConfig.get(p));

		// Locations are loaded the same way; getLocation returns null for a key with no default,
		// and the directory methods would then pass that null to the File constructor.
		Map<StorageLocations, String> defaultLocations = (new ConfigDefaults()).getStorageLocations();

		for (StorageLocations p: defaultLocations.keySet())
			setLocation(p, defaultLocations.get(p));
	}

	/*
	 * Base class methods that may be overridden in derived classes to configure app behavior
	 */

	public String getRecordingDirectoryName() {
		return null;
	}

	public String getEditingDirectoryName() {
		return null;
	}

	public String getCameraExportDirectoryName() {
		return "DCIM/Camera/RealTimes";
	}

	public String getScenesDirectoryName() {
		return null;
	}

	/**
	 * Always asks the PartnerProvider singleton, even when setPartnerProvider injected another
	 * provider; use getConfiguredPartnerId for the injected one.
	 */
	public IMPUtil.ParentPartnerId getPartnerId() {
		return PartnerProvider.getInstance().getParentPartnerId();
	}			// Gets current partner id

	/**
	 * Same source as getPartnerId: the singleton, not the injected field.
	 */
	public String getPartnerName() {
		return PartnerProvider.getInstance().getPartnerName();
	}					// Gets current partner name

	/**
	 * Static read from the shared settings store; returns null when no MDN has been saved.
	 */
	public static String getVerizonMdn() {
		return getString("SDK_Caller.Verizon.MDN", null);
	}			// Get saved MDN for Verizon SDK caller

	/**
	 * Null until setPartnerProvider has been called; after that it reports the injected provider's
	 * parent id.
	 */
	public IMPUtil.ParentPartnerId getConfiguredPartnerId() {
		if (this.partnerProvider != null)
			return this.partnerProvider.getParentPartnerId();

		return null;
	}

    /**
     * Identifiers are kept as one comma-joined string; when nothing is stored the default makes
     * this return a new empty set.
     */
    public static Set<String> getExternalUserIdentifiers() {
        String externalUserIdentifiersSerialized = getString("PublicSDK.External_User_Identifiers", "");

        // Returning early avoids splitting the stored default into a one-element set.
        if ("".equals(externalUserIdentifiersSerialized))
            return new HashSet<String>();

        // Splitting on commas means an identifier that itself contains a comma comes back as
        // several entries. Loading into a HashSet drops duplicates and loses the stored order.
        return new HashSet<String>(Arrays.asList(externalUserIdentifiersSerialized.split(",")));
    }   // Gets identifiers of all users who have been authenticated from 3rd party SDK

	public static boolean hasUserLoggedInWhileInServiceMode() {
		return getBoolean("user_performed_login_while_in_service_mode", false);
	}

	public static boolean isVerizonMdnAliasedToGuid() {
		return getBoolean("SDK_Caller.Verizon.MDN.has_been_aliased_to_guid", false);
	}

	public static boolean isUnlimitedEntitlementRevoked() {
		return getBoolean("unlimited_entitlement_revoked", false);
	}

	/**
	 * Ignores input that IMPUtil.isNotEmpty rejects; otherwise it appends to the stored list
	 * without checking whether the identifier is already there.
	 */
	public static void addExternalUserIdentifier(String externalIdentifier) {
		if (!IMPUtil.isNotEmpty(externalIdentifier))
			return;

        // Rebuilding from the parsed set also removes duplicates from earlier writes. For example,
        // stored "a,b,a" loads as {a,b}, and adding "c" stores the two survivors plus "c", in
        // HashSet order.
        Set<String> externalUserIdentifiers = getExternalUserIdentifiers();

        // First identifier: it is stored alone, with no separator.
        if (externalUserIdentifiers.size() == 0) {
            putString("PublicSDK.External_User_Identifiers", externalIdentifier);
        } else {
            // Each existing identifier gets a trailing comma, and the new one is appended last
            // without one. For example {a,b} plus c gives "a,b,c".
            StringBuilder externalUserIdentifiersSerialized = new StringBuilder();

            for (String identifier : externalUserIdentifiers) {
                externalUserIdentifiersSerialized.append(identifier).append(",");
            }

            // This append is not checked against the set, so adding an identifier that is already
            // stored writes it twice; the HashSet removes the duplicate on the next read.
            externalUserIdentifiersSerialized.append(externalIdentifier);

            putString("PublicSDK.External_User_Identifiers", externalUserIdentifiersSerialized.toString());
        }
    }   // Saves identifier of authenticated user from 3rd party SDK

	/**
	 * One Boolean key per caller name, built by formatting; for example caller "x" sets
	 * "SDK_Caller_x" to true.
	 */
	public static void registerSdkCaller(String caller) {
		putBoolean(String.format("SDK_Caller_%s", caller), true);
	}                        	// Saves name of the app that launches the SDK

	public static void setVerizonMdnAliasedToGuid() {
		putBoolean("SDK_Caller.Verizon.MDN.has_been_aliased_to_guid", true);
	}

	public static void setUserLoggedInWhileInServiceMode() {
		putBoolean("user_performed_login_while_in_service_mode", true);
	}

	/**
	 * Because << binds tighter than &, the stored long is masked with the single bit for index.
	 * For example, stored 5 (binary 101) and index 2 give 5 & 4 = 4, so the result is true; index
	 * 1 gives 5 & 2 = 0, so false. Java uses only the low six bits of a long shift count, so index
	 * 64 tests the same bit as index 0.
	 */
	public static boolean wasPromotionExpirationDialogShown(int index) {
		return (getLong("Verizon_Special_Promotion_Expiration_Dialog_Shown", 0L) & 1L << index) != 0L;
	}	// Each dialog is tracked as one bit of the stored mask

	/**
	 * Read-modify-write that ORs the index bit into the stored mask; bits already set stay set,
	 * and nothing here clears them.
	 */
	public static void markPromotionExpirationDialogShown(int index) {
		putLong("Verizon_Special_Promotion_Expiration_Dialog_Shown",
				getLong("Verizon_Special_Promotion_Expiration_Dialog_Shown", 0L) | 1L << index);
	}

	// The names some callers use for the settings above.
	public static boolean locations(int index) { return wasPromotionExpirationDialogShown(index); }
	public static void options(int index) { markPromotionExpirationDialogShown(index); }
	public static String getDefaultMdn() { return getVerizonMdn(); }
	public static String getKddiGuid() { return getVerizonMdn(); }
	public static Set<String> getExternalGuids() { return getExternalUserIdentifiers(); }
	public static boolean isGuidAliasingDone() { return isVerizonMdnAliasedToGuid(); }
	public static void setGuidAliasingDone() { setVerizonMdnAliasedToGuid(); }
	/**
	 * Compares the singleton provider's parent partner id with one enum constant; the injected
	 * partnerProvider is not consulted.
	 */
	public static boolean isVerizonCloud() { return PartnerProvider.getInstance().getParentPartnerId() == IMPUtil.ParentPartnerId.Verizon; }
	/**
	 * Static shortcut that asks the AppConfiguration singleton to refresh; it does not reset this
	 * object's maps.
	 */
	public static void reload() { AppConfiguration.getInstance().refresh(); }
	public boolean isSignInRequiredForSharing() { return userHasToEnableSharing(); }
	public void updateSharePermissions() { confirmSharing(); }

    // Methods responsible for dynamic (localized) stuff


	public int    getExportSpacing() { return 1;                                        }

	public int    getEnforcePurchaseTitle() { return R.string.enforce_purchase_title;           }
	public int    getPurchasedStoryTitle() { return R.string.purchased_story;                  }
	public Drawable getLogoDrawable() { return null;                                    }
	public int    getDrawerLogo() { return R.drawable.img_drawer_logo;                }
	public int    getDropboxSettingTitle() { return R.string.setting_dropbox_title;            }
	public String getPartnerTitle() { return null; }
	public String getPartnerAppPackage() { return ""; }
	public String getPartnerAppName() { return ""; }

	public String getPrivacyPolicyPath() { return "/privacy/kddi?detail=true&type=nonau"; }

	/**
	 * The four featured-track lists are parallel: entry i of the URLs, artwork, artist names and
	 * track names describes the same track. Each has ten entries, so adding, removing or
	 * reordering a track must be done in all four. A new list is built on every call.
	 */
	public ArrayList<String> getFeaturedTrackUrls() {
		ArrayList<String> songUrl = new ArrayList<String>();
		songUrl.add("asset://audio?p=rt_breakfast_ukulele.m4a");
		songUrl.add("asset://audio?p=rt_happy_summer_journey.m4a");
		songUrl.add("asset://audio?p=rt_happy_to_be_here.m4a");
		songUrl.add("asset://audio?p=rt_inspire.m4a");
		songUrl.add("asset://audio?p=rt_lively_sunny.m4a");
		songUrl.add("asset://audio?p=rt_piano_music_inspiration.m4a");
		songUrl.add("asset://audio?p=rt_shining_bright.m4a");
		songUrl.add("asset://audio?p=rt_skip_and_strut.m4a");
		songUrl.add("asset://audio?p=rt_uke_n_whistle.m4a");
		songUrl.add("asset://audio?p=rt_winner.m4a");
		return songUrl;
	 }

	/**
	 * Only the language part of the default locale is checked. For example, en_GB and en_US get
	 * the English asset, and any other language, such as fr, gets the localized one.
	 */
	public URL getPostrollVideoUrl() {
		return "en".equals(Locale.getDefault().getLanguage())
				? new URL("asset://video?p=rt_postroll_v2.mp4")
				: new URL("asset://video?p=rt_postroll_v2_loc.mp4");
	}

	/**
	 * Drawable resource ids, in the same order as getFeaturedTrackUrls.
	 */
	public List<Integer> getFeaturedTrackArtwork() {
		List<Integer> artworkUrl = new ArrayList<>();
		artworkUrl.add(R.drawable.artwork_breakfast_ukulele);
		artworkUrl.add(R.drawable.artwork_happy_summer_journey);
		artworkUrl.add(R.drawable.artwork_happy_to_be_here);
		artworkUrl.add(R.drawable.artwork_inspire);
		artworkUrl.add(R.drawable.artwork_lively_sunny);
		artworkUrl.add(R.drawable.artwork_piano_music_inspiration);
		artworkUrl.add(R.drawable.artwork_shining_bright);
		artworkUrl.add(R.drawable.artwork_skip_and_strut);
		artworkUrl.add(R.drawable.artwork_uke_n_whistle);
		artworkUrl.add(R.drawable.artwork_winner);
		return artworkUrl;
	}

	public List<String> getFeaturedTrackArtistNames() {
		List<String> artistNames = new ArrayList<>();
		artistNames.add("Cuttlefish Music");
		artistNames.add("Tribe Of Noise");
		artistNames.add("Laravich");
		artistNames.add("John Judd");
		artistNames.add("Bononiasound");
		artistNames.add("Cuttlefish Music");
		artistNames.add("Juqboxmusic");
		artistNames.add("David Flavin");
		artistNames.add("David Flavin");
		artistNames.add("Clay73");
		return artistNames;
	}

	public List<String> getFeaturedTrackNames() {
		List<String> trackNames = new ArrayList<>();
		trackNames.add("Breakfast Ukulele");
		trackNames.add("Happy Summer Journey");
		trackNames.add("Happy To Be Here");
		trackNames.add("Inspire");
		trackNames.add("Lively Sunny");
		trackNames.add("Piano Music Inspiration");
		trackNames.add("Shining Bright");
		trackNames.add("Skip And Strut");
		trackNames.add("Uke N Whistle");
		trackNames.add("Winner");
		return trackNames;
	}

	/**
	 * Declared as Object; the base class returns a boxed drawable resource id, so callers must
	 * handle whatever type an override returns.
	 */
	public Object getWatermark() {
		return R.drawable.icn_watermark;
	}

	/**
	 * Delegates to IMPUtil.getSupportUrl with a fixed argument of 1.
	 */
	public URL getSupportUrl() {
		return IMPUtil.getSupportUrl(1);
	}

	/**
	 * Lazy default: the first call turns an unset zero into 30000 ms; a subclass that stores a
	 * non-zero timeout beforehand keeps its own value.
	 */
	public long getTimeout() { if (timeout == 0) { timeout = 30 * 1000L; }      return timeout;	}

	public long getMaxDuration() { return maxDuration;                                 }

	/**
	 * Computed once and then cached. computeCheckTime never yields zero, because intervals under
	 * 10 become 30, so the cache fills on the first call.
	 */
	public long getCheckTime() { if (cachedCheckTime == 0) { cachedCheckTime = computeCheckTime(); }      return cachedCheckTime;	}

	/**
	 * Plain getters over the arrays built in the constructor; overriding a create method after
	 * construction has no effect on them.
	 */
	public int[] getOverrideFeatures() { return overrideFeatures; }
	public int[] getUnlimitedFamilyFeatures() { return unlimitedFamilyFeatures; }

	public int[] getDefaultFeatures() { return defaultFeatures; }
	public int[] getUnlimitedFeatures() { return unlimitedFeatures; }

	public int[] getStorageFeatures() { return storageFeatures; }
	public int[] getStorageBaseFeatures() { return storageBaseFeatures; }
	public int[] getFamilyStorageFeatures() { return familyStorageFeatures; }
	public int[] getStorageFullFeatures() { return storageFullFeatures; }
	public int[] getUnlimitedFamilyFeatures2() { return unlimitedFamilyFeatures2; }

	/**
	 * Base answer is null, meaning there is no override list; callers of getOverrideFeatures must
	 * handle null.
	 */
	protected int[] createOverrideFeatures() { return null; }
	/**
	 * Same four lines as the default list plus a family-accounts line;
	 * createUnlimitedFamilyFeatures2 builds an identical array by default.
	 */
	protected int[] createUnlimitedFamilyFeatures() {
		int[] unlimitedFamilyFeatures =
			{
				R.string.purchase_flow_unlimited_cloud_storage,
				R.string.purchase_flow_unlimited_length_realtimes,
				R.string.purchase_flow_get_all_filters,
				R.string.purchase_flow_full_hd_quality_on_any_device,
			  	R.string.purchase_flow_family_accounts_unlimited_for_up_to_4_users
			};

		return unlimitedFamilyFeatures;
	}

	protected int[] createDefaultFeatures() {
		int[] defaultFeatures =
			{
				R.string.purchase_flow_unlimited_cloud_storage,
				R.string.purchase_flow_unlimited_length_realtimes,
				R.string.purchase_flow_get_all_filters,
				R.string.purchase_flow_full_hd_quality_on_any_device
			};

		return defaultFeatures;
	}

	protected int[] createUnlimitedFeatures() {
		int[] unlimitedFeatures =
			{
					R.string.purchase_flow_unlimited_cloud_storage,
					R.string.purchase_flow_unlimited_length_realtimes,
					R.string.purchase_flow_get_all_filters,
					R.string.purchase_flow_full_hd_quality_on_any_device
			};

		return unlimitedFeatures;
	}

	/**
	 * The storage lists differ only in which string ids they pick: the base and family lists have
	 * three lines, and the full and standard storage lists have four.
	 */
	protected int[] createStorageFeatures() {
		int[] storageFeatures =
				{
					R.string.purchase_flow_25GB_of_cloud_storage_for_your,
					R.string.purchase_flow_unlimited_length_realtimes,
					R.string.purchase_flow_customize_stories,
					R.string.purchase_flow_full_hd_quality_on_any_device
				};

		return storageFeatures;
	}

	protected int[] createStorageBaseFeatures() {
		int[] storageBaseFeatures =
				{
					R.string.purchase_flow_25GB_of_storage,
					R.string.purchase_flow_full_hd_on_any_device,
					R.string.purchase_flow_plus_more_premium_features
				};

		return storageBaseFeatures;
	}

    protected int[] createFamilyStorageFeatures() {
        int[] familyStorage =
                {
					R.string.purchase_flow_25GB_of_cloud_storage_for_your,
					R.string.purchase_flow_full_hd_quality_on_any_device,
					R.string.purchase_flow_plus_more_premium_features
                };

        return familyStorage;
    }

    protected int[] createStorageFullFeatures() {
        int[] storageFullFeatures =
                {
					R.string.purchase_flow_25GB_of_storage,
					R.string.purchase_flow_unlimited_length_realtimes,
					R.string.purchase_flow_customize_stories_music_effects,
					R.string.purchase_flow_full_hd_quality_on_any_device
               };

        return storageFullFeatures;
    }

	protected int[] createUnlimitedFamilyFeatures2() {
		int [] unlimitedFamilyFeatures =
				   {
						R.string.purchase_flow_unlimited_cloud_storage,
						R.string.purchase_flow_unlimited_length_realtimes,
						R.string.purchase_flow_get_all_filters,
						R.string.purchase_flow_full_hd_quality_on_any_device,
						R.string.purchase_flow_family_accounts_unlimited_for_up_to_4_users
				   };

		return unlimitedFamilyFeatures;
	}

	public boolean isPartnerBuild() { return false; }

	public boolean handleViewClick(View view) { return false; }

	/**
	 * Each of these toggles returns the Boolean stored for one option key, taken from the defaults
	 * unless setOption changed it.
	 */
	public boolean areFeaturedTracksPremiumOptions() { return getOption(ConfigurationOptions.ARE_FEATURED_TRACKS_PREMIUM_OPTIONS); }

    public boolean areFiltersPremium() { return getOption(ConfigurationOptions.ARE_FILTERS_PREMIUM); }
	public boolean areTransitionsPremiumOptions() { return getOption(ConfigurationOptions.ARE_TRANSITIONS_PREMIUM_OPTIONS); }
    public boolean areAllAccountsNonFree() { return getOption(ConfigurationOptions.ARE_ALL_ACCOUNTS_NON_FREE); }
	public boolean canUnlinkKddiAccount() { return getOption(ConfigurationOptions.CAN_UNLINK_KDDI_ACCOUNT); }

	public boolean doesSharingReduceCloudStorage() { return getOption(ConfigurationOptions.DOES_SHARING_REDUCE_CLOUD_STORAGE); }

	/**
	 * Requires all three checks: an active plan on the cloud device's user, cloud access not
	 * restricted, and cloud access not suspended.
	 */
	public boolean canUseCloudFeatures() { return hasActiveCloudPlan() && !UIUtils.isCloudAccessRestricted() && !UIUtils.isCloudAccessSuspended(); }

	public boolean isPartnerBrandingEnabled() { return false; }

    public boolean isAccountTypeCheckingEnforced() { return getOption(ConfigurationOptions.ENFORCE_ACCOUNT_TYPE_CHECKING); }

    public boolean shouldKeepTrackOfCastedRtGroup() { return getOption(ConfigurationOptions.KEEP_TRACK_OF_CASTED_RT_GROUP); }

    public boolean shouldKeepTrackOfInitiallyResolvedRtGroup() { return getOption(ConfigurationOptions.KEEP_TRACK_OF_INITIALLY_RESOLVED_RT_GROUP); }

	public boolean isPartnerSignInEnabled() { return false; }

    public boolean isPartnerModeEnabled() { return false; }

    public boolean shouldRegisterContactManagerObserver() { return getOption(ConfigurationOptions.SHOULD_REGISTER_CONTACT_MANAGER_OBSERVER); }

	public boolean shouldMatchAddressBookAgainstContactsInfo() { return getOption(ConfigurationOptions.SHOULD_MATCH_ADDRESS_BOOK_AGAINST_CONTACTS_INFO); }


    /**
     * Returns a copy taken under the lock, so the caller can iterate it while other threads call
     * setOption.
     */
    protected synchronized Map<ConfigurationOptions, Boolean> getConfigurationOptions() { return new HashMap<ConfigurationOptions, Boolean>(options); }

	/**
	 * Built on the root of external storage, not the app's private folder, using the configured
	 * folder name.
	 */
	public File getDownloadedImageDirectory(boolean createIfNotExists) {
		File publicStorage = Environment.getExternalStorageDirectory();

		// The configured name is taken as a path relative to the external storage root.
		File   result      = new File(publicStorage, getLocation(StorageLocations.DOWNLOADED_IMAGE_DIRECTORY_NAME));

		if (createIfNotExists) {
			result.mkdirs();
		}

		// The result of mkdirs is ignored; the isDirectory check decides. A folder that is
		// missing, with creation off or failed, gives null.
		return (result.isDirectory() ? result : null);
	}													// Directory for downloaded images

	public String getDownloadedImageDirectoryName() { return getLocation(StorageLocations.DOWNLOADED_IMAGE_DIRECTORY_NAME); }

	public boolean    isVeryPrivateSharing() { return getOption(ConfigurationOptions.VERY_PRIVATE_SHARING);                }

	public boolean canPlayStory(RealTimesGroup story) { return true; }
	public boolean    shouldDisplayAlbumCreatedToast() { return getOption(ConfigurationOptions.SHOULD_DISPLAY_ALBUM_CREATED_TOAST); }

	public boolean isRealTimesSaveMenuAllowed() { return getOption(ConfigurationOptions.ALLOW_REALTIMES_SAVE_MENU);             }

	/**
	 * Does nothing when the configuration does not require users to enable sharing; otherwise it
	 * persists true under the prefixed key.
	 */
	public void confirmSharing() {
		if (userHasToEnableSharing())
			putBoolean(String.format("%sSharingConfirmed", prefix), true);
	}

	/**
	 * When enabling is not required, sharing counts as confirmed. Otherwise the prefixed key
	 * decides, and it defaults to false until confirmSharing runs.
	 */
	public boolean isSharingConfirmed() {
		if (userHasToEnableSharing())
			return getBoolean(String.format("%sSharingConfirmed", prefix), false);
		return true;
	}
	public boolean isCreatingAlbumsBySdkSpec() { return getOption(ConfigurationOptions.CREATING_ALBUMS_BY_SDK_SPEC);   }

	public boolean isWatermarkEnabled()                       { return getOption(ConfigurationOptions.IS_WATERMARK_ENABLED);                  }

	public boolean isWatermarkRemovalPremiumOption()                       { return getOption(ConfigurationOptions.IS_WATERMARK_REMOVAL_PREMIUM_OPTION);   }

	public boolean isAutobackupEnabled()        { return getOption(ConfigurationOptions.IS_AUTOBACKUP_ENABLED);	}

	public boolean isFirstAndLastNameRequired()            { return getOption(ConfigurationOptions.IS_FIRST_AND_LAST_NAME_REQUIRED);       }

	public boolean isRealStorageAllowed()            { return getOption(ConfigurationOptions.IS_REAL_STORAGE_ALLOWED);               }

	/**
	 * Read from the settings store under a fixed key, not from the options map, and true when the
	 * key was never written.
	 */
	public boolean isExternalStorageEnabled() { return getBoolean("key_enable_external_storage", true); }

	public boolean shouldQuitAppFromVideoPresenter() { return getOption(ConfigurationOptions.SHOULD_QUIT_APP_FROM_VIDEO_PRESENTER); }
	public boolean shouldSendResultCancelledOnTerminate() { return getOption(ConfigurationOptions.SEND_RESULT_CANCELLED_ON_TERMINATE); }
	public boolean shouldSendResultOnPlayerDismiss() { return getOption(ConfigurationOptions.SEND_RESULT_ON_PLAYER_DISMISS); }
	public boolean shouldTerminateOnSdkInvocationError() { return getOption(ConfigurationOptions.SHOULD_TERMINATE_ON_SDK_INVOCATION_ERROR); }

	public boolean shouldShowUpdatePromptOnPremiumTrigger() { return getOption(ConfigurationOptions.SHOW_UPDATE_PROMPT_ON_PREMIUM_TRIGGER);   }
	public boolean isContentFilterAddMoreButtonEnabled() { return getOption(ConfigurationOptions.CONTENT_FILTER_ADD_MORE_BUTTON_ENABLED);  }
	public boolean shouldSaveRealTimesExportsToVideo() { return getOption(ConfigurationOptions.SAVE_REALTIMES_EXPORTS_TO_VIDEO);         }
	public boolean shouldShowContextInPlayerBeforeFirstRun() { return getOption(ConfigurationOptions.SHOULD_SHOW_CONTEXT_IN_PLAYER_BEFORE_FIRST_RUN); }
	public boolean userHasToEnableSharing()              { return getOption(ConfigurationOptions.USER_HAS_TO_ENABLE_SHARING);                    }
	public boolean canUserCancelProfileCompletion() { return getOption(ConfigurationOptions.USER_CAN_CANCEL_PROFILE_COMPLETION);      }

    public boolean useExternalNarrationFileNaming() { return getOption(ConfigurationOptions.USE_EXTERNAL_NARRATION_FILE_NAMING);      }

	public boolean shouldOverrideUnknownToFreeUserAccountType() { return getOption(ConfigurationOptions.OVERRIDE_UNKNOWN_TO_FREE_USER_ACCOUNT_TYPE); }

	/**
	 * Compares the account type reported by UIUtils with FREE; any other type, including an
	 * unknown one, counts as not free.
	 */
	public boolean isFreeAccount() { return UIUtils.getAccountType() == User.AccountType.FREE; }

	/**
	 * Prompts only signed-in users, and only while the device user's email is not verified.
	 */
	public boolean shouldPromptEmailVerification() { return UIUtils.isUserSignedIn() && !isUserEmailVerified();	}

	/**
	 * Every lookup step is null-guarded, so a missing manager, device or user gives false rather
	 * than an exception.
	 */
	public boolean isUserEmailVerified() {
		// Device 8 is the one whose user is taken as the current user here; the same lookup
		// appears in the getDisplayName overloads.
		Device	userDevice = (DeviceManager.getInstance() != null) ? DeviceManager.getInstance().getDevice(8) : null;
		User	u          = (userDevice != null) ? userDevice.getUser() : null;

		return (u != null && u.isEmailVerified());
	}

    /**
     * Finds the device registered for the "RPCLOUD" service and asks CloudPlanChecker about its
     * user's feature flags; with no device or no user the answer is false.
     */
    public boolean hasActiveCloudPlan()        { Device  dev = DeviceManager.getInstance().getDeviceByService("RPCLOUD"); User  u = (dev != null) ? dev.getUser() : null; return ( u != null ) ? CloudPlanChecker.hasActivePlan(u.getFeatureFlags()) : false;  }

	public boolean isPublishToCloudAllowed() { return getOption(ConfigurationOptions.ALLOW_PUBLISH_TO_CLOUD);                  }

	public boolean shouldEnforcePlaybackDuration(RealTimesGroup storyToSave) { return getOption(ConfigurationOptions.SHOULD_ENFORCE_PLAYBACK_DURATION_UPON_RESOLVING_RTG); }

    /**
     * Needs both a non-empty mobile number and the user's verified flag.
     */
    public boolean hasVerifiedMobileNumber(User user) {		return IMPUtil.isNotEmpty(user.getMobileNumber())  &&  user.isVerified();	}

    /**
     * The three getDisplayName overloads share one rule: if the current user's cloud id equals the
     * item's user id, the localized "you" string is shown, otherwise the item's own display name.
     * With no device or user, the fallback id is compared instead.
     */
    public String getDisplayName(StoryOwner owner, Resources appResources) {
        Device      dev   = DeviceManager.getInstance().getDevice(8);
        User        user  = (dev != null) ? dev.getUser() : null;
        String      uid   = (user != null) ? user.getCloudId() : "";

        // The comparison calls equals on the current user's id, so an item with a null user id
        // falls to its own display name.
        return (uid.equals(owner.getUserId())) ? appResources.getString(R.string.cmsvc_you) : owner.getDisplayName();
    }

    public String getDisplayName(StoryParticipant participant, Resources appResources) {
        Device      dev   = DeviceManager.getInstance().getDevice(8);
        User        user  = (dev != null) ? dev.getUser() : null;
        String      uid   = (user != null) ? user.getCloudId() : "";

        return (uid.equals(participant.getUserId())) ?  appResources.getString(R.string.cmsvc_you) : participant.getDisplayName();
    }

    public String getDisplayName(Notification notification, Resources appResources) {
        Device      dev   = DeviceManager.getInstance().getDevice(8);
        User        user  = (dev != null) ? dev.getUser() : null;
        String      uid   = (user != null) ? user.getCloudId() : "";

        return (uid.equals(notification.getUserIdValue())) ? appResources.getString(R.string.cmsvc_you) : notification.getDisplayName();
    }

    /**
     * Passes the given epoch-millisecond instant to IMPUtil.addDays with one day.
     */
    public Date getExpirationDate(long time) { return IMPUtil.addDays(new Date(time), 1); }

	/**
	 * Runs the given task; only runIfNotNull accepts a null task
 	 */

	public void runIfNotNull(Runnable runnable) { if (runnable != null) { runnable.run(); } }
	/**
	 * Both run the task at once on the calling thread and throw on null, unlike runIfNotNull.
	 */
	public void runTask(Runnable runnable) { runnable.run(); }
	public void runPendingTask(Runnable runnable) { runnable.run(); }
	/**
	 * Both the local-availability check and the item's own shareable flag must pass.
	 */
	public boolean isShareable(MediaItem mediaItem) { return (mediaItem.isAvailableLocally() && mediaItem.isShareable()); }

	/**
	 * Opens the actions UI for a story through a MediaActionViewController and always returns
	 * true.
	 */
	public boolean presentStoryActions(RealTimesGroup story, RealTimesPresenterPage page) {
		// The story is flagged as having an action pending before any resolving starts.
		story.setActionPending(true);
		MediaActionViewController controller = new MediaActionViewController();
		controller.setAnimated(false);
		controller.setPresenterPage(page);
		// A resolved story is selected and action 36 runs at once; an unresolved one is handed to
		// ActionManager first.
		if (story.isResolved()) {
			controller.setSelection(new Selection(story), null);
			controller.performAction(36);
		} else {
			// The controller is cast to ActionManager.ResolveListener and receives the resolve
			// result, so the action continues once the story resolves; the cast throws if the
			// controller does not implement that interface.
			ActionManager.getInstance().resolve(story, story.getResolveOptions(), (ActionManager.ResolveListener) controller);
		}
		// True is returned even while resolving is still in progress.
		return true;
	}

	/**
	 * Shows a confirm dialog with ok and cancel buttons; the handler receives the outcome.
	 */
	public void showPremiumStoryShareInfo(ViewController.PresentationCompletionHandler handler) {
		AlertPresenter.showConfirmation(R.string.purchased_story, R.string.premium_story_share_info, R.string.ok, R.string.cancel, handler);
	}

	/**
	 * Starts a purchase of whatever offer the purchase singleton currently holds; the handler is
	 * called when it finishes.
	 */
	public void purchaseCurrentOffer(BillingChannel.PurchaseFinishedHandler handler) {
		GooglePlayPurchase  gplay = GooglePlayPurchase.getInstance();
		gplay.executePurchase(gplay.getCurrentOffer(), handler);
	}

	/**
	 * Base layout: full name grouped with user name, user name grouped with a carrier-username
	 * placeholder, then email alone.
	 */
	public AccountInfoConfiguration createAccountInfoConfiguration() {
		AccountInfoConfiguration configuration = new AccountInfoConfiguration();
		configuration.addGroup(AccountInfoConfiguration.Type.FULL_NAME, AccountInfoConfiguration.Type.USER_NAME);
		configuration.addGroup(AccountInfoConfiguration.Type.USER_NAME,
				AccountInfoConfiguration.Type.CARRIER_USERNAME_PLACEHOLDER);
		configuration.addGroup(AccountInfoConfiguration.Type.EMAIL);
		// No identity type is set and the configuration starts disabled; a subclass enables and
		// fills it.
		configuration.setIdentityType(null);
		configuration.setEnabled(false);
		return configuration;
	}

	/**
	 * Builds carrier_name, mcc and mnc only while the SIM reports READY; in every other SIM state
	 * the result is null.
	 */
	public JSONObject getCarrierInfo() {
		TelephonyManager telephonyManager = (TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		// Reading the operator name and codes is only attempted once the SIM is ready.
		if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
			try {
				JSONObject carrierInfo = new JSONObject();
				carrierInfo.put("carrier_name", telephonyManager.getSimOperatorName());
				carrierInfo.put("mcc", IMPUtil.getMcc());
				carrierInfo.put("mnc", IMPUtil.getMnc());
				return carrierInfo;
			} catch (JSONException e) {
				Logger.error("RP-CarrierInfo", "Carrier info JSON could not be filled");
				return null;
			}
		}
		return null;
	}

	/**
	 * Base choice is always the first URL; alternativeUrl is ignored.
	 */
	public URL selectUrl(URL url, URL alternativeUrl) { return url; }
	public String getDeviceLabel(Device device) { return null; }
	public void onMediaItemUrlsChanged(MediaItem item, URL url, URL previousUrl) {}

	/**
	 * Precondition: the app's current activity must be a Home, or the cast throws a
	 * ClassCastException.
	 */
	public void notifyHome() {
		((Home)App.getInstance().getCurrentActivity()).handleConfigurationRequest();
	}
    /**
     * Delegates to UIUtils for the signed-in account's display name.
     */
    public String getUserDisplayName() {
        return UIUtils.getAccountDisplayName();
    }

	public String getStorySavedMessage() { return App.getInstance().getResources().getString(R.string.story_saved); }


	/**
	 * Files, data, image cache and database folders all resolve to the app's private files folder,
	 * and they ignore createIfNotExists.
	 */
	public File getFilesDirectory(Context context, boolean createIfNotExists) {
		return context.getFilesDir();
	}
	public File getDataDirectory(Context context, boolean createIfNotExists) {
		return context.getFilesDir();
	}
	/**
	 * The subfolder methods share one pattern: join the configured name to the files folder,
	 * create it if asked, and return null unless it ends up as a directory.
	 */
	public File getAssetCacheDirectory(Context context, boolean createIfNotExists) {
		File   dynamicAssetCache  = new File(context.getFilesDir(), getLocation(StorageLocations.ASSET_CACHE_DIRECTORY_NAME));

		if (createIfNotExists) {
			dynamicAssetCache.mkdirs();
		}

		// For example, with createIfNotExists false and the folder never created, this returns
		// null rather than a path.
		return (dynamicAssetCache.isDirectory() ? dynamicAssetCache : null);
	}
	public File getImageCacheDirectory(Context context, boolean createIfNotExists) {
		return context.getFilesDir();
	}
	public File getCurationCacheDirectory(Context context, boolean createIfNotExists) {
		File   cache  = new File(context.getFilesDir(), getLocation(StorageLocations.CURATION_CACHE_DIRECTORY_NAME));

		if (createIfNotExists) {
			cache.mkdirs();
		}

		return (cache.isDirectory() ? cache : null);
	}
	public File getDynamicAssetCacheDirectory(Context context, boolean createIfNotExists) {
		File   dynamicAssetCache  = new File(context.getFilesDir(), getLocation(StorageLocations.DYNAMIC_ASSET_CACHE_DIRECTORY_NAME));

		if (createIfNotExists) {
			dynamicAssetCache.mkdirs();
		}

		return (dynamicAssetCache.isDirectory() ? dynamicAssetCache : null);
	}
	public File getRtaDownloadDirectory(Context context, boolean createIfNotExists) {
		File   rtaDownloadCache  = new File(context.getFilesDir(), getLocation(StorageLocations.RTA_DOWNLOAD_DIRECTORY_NAME));

		if (createIfNotExists) {
			rtaDownloadCache.mkdirs();
		}

		return (rtaDownloadCache.isDirectory() ? rtaDownloadCache : null);
	}
	public File getPersistentImageCacheDirectory(Context context, boolean createIfNotExists) {
		File   cache  = new File(context.getFilesDir(), getLocation(StorageLocations.PERSISTENT_IMAGE_CACHE_DIRECTORY_NAME));

		if (createIfNotExists) {
			cache.mkdirs();
		}

		return (cache.isDirectory() ? cache : null);
	}
	public File getDatabaseDirectory(Context context, boolean createIfNotExists) {
		return context.getFilesDir();
	}
	/**
	 * Returns the app-specific external Movies folder as the platform gives it; createIfNotExists
	 * is not used.
	 */
	public File getMoviesDirectory(Context context, boolean createIfNotExists) {
		return context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
	}
	/**
	 * Same folder that getBufferFolderPath returns as a string.
	 */
	public File getTransientDeviceDownloadDirectory(Context context, boolean createIfNotExists) {
		File dir = new File(context.getFilesDir(), getLocation(StorageLocations.TRANSIENT_DEVICE_DOWNLOAD_DIRECTORY_NAME));

		if (createIfNotExists) {
			dir.mkdirs();
		}

		return (dir.isDirectory() ? dir : null);
	}
	public File getCacheDirectory(Context context, boolean createIfNotExists) {
		return context.getCacheDir();
	}
	/** The app's cache folder as it shows in scanned paths on any volume: Android/data/<package>/cache. */
	public String getCacheFolderPathIgnoringAppSandbox() {
		return "Android/data/" + App.getContext().getPackageName() + "/cache";
	}
	/** Where media fetched from other devices is buffered. */
	public String getBufferFolderPath() {
		// Path only: unlike getTransientDeviceDownloadDirectory, it neither creates the folder nor
		// checks that it exists.
		return new File(App.getContext().getFilesDir(), getLocation(StorageLocations.TRANSIENT_DEVICE_DOWNLOAD_DIRECTORY_NAME)).getPath();
	}
	/** Where a download that failed leaves its indicator file: the audio-track downloads. */
	public String getFailedDownloadIndicatorFileDirectoryPath() {
		// Resolves to the same folder as getRtaDownloadDirectory, again without creating or
		// checking it.
		return new File(App.getContext().getFilesDir(), getLocation(StorageLocations.RTA_DOWNLOAD_DIRECTORY_NAME)).getPath();
	}
	/**
	 * Like the downloaded-image folder, this lives under the external storage root and returns
	 * null unless it is a directory.
	 */
	public File getVoiceNarrationsDirectory(boolean createIfNotExists) {
		File   publicStorage = Environment.getExternalStorageDirectory();
		File   result        = new File(publicStorage, getLocation(StorageLocations.VOICE_NARRATIONS_DIRECTORY_NAME));

		if (createIfNotExists) {
			result.mkdirs();
		}

		return (result.isDirectory() ? result : null);
	}												// Directory for voice narrations
	public String getDefaultExportDirectoryName() { return getLocation(StorageLocations.DEFAULT_EXPORT_DIRECTORY_NAME); }					// Directory (not path) name where stories are exported
	public String getExternalAppsSharingDirectoryName() { return getLocation(StorageLocations.EXTERNAL_APPS_SHARING_DIRECTORY_NAME); }			// Directory (not path) name where stories are exported for external application sharing

	public String getVoiceNarrationsDirectoryName() {
		return getLocation(StorageLocations.VOICE_NARRATIONS_DIRECTORY_NAME);
	}

	/**
	 * Empty hook here; a subclass can put its start-up work in it.
	 */
	public void onInitialize() {
	}

/*------------------------------------------------- Private methods proxies	------------------------------------------------------------*/
	protected final synchronized void setOption(ConfigurationOptions opt, Boolean val)  { options.put(opt, val); }
	/**
	 * Unboxes the stored Boolean; a key with no entry would throw here, so each option read needs
	 * a default or a setOption call first.
	 */
	protected final synchronized boolean    getOption(ConfigurationOptions opt)  { return options.get(opt);       }
	protected final synchronized void   setLocation(StorageLocations loc, String val) { locations.put(loc, val); }
	protected final synchronized String getLocation(StorageLocations loc)            { return locations.get(loc);   }
	/**
	 * Snapshot copy taken under the lock, like getConfigurationOptions.
	 */
	protected synchronized Map<StorageLocations, String> getStorageLocations() { return new HashMap<StorageLocations, String>(locations); }

	public String getRecipientAddress(RecipientEntry recipient) {
		return recipient.getDestination();
	}

	/**
	 * EventTracker2 supplies the interval in seconds, and the result is in milliseconds.
	 */
	protected long computeCheckTime() {
		long   checkTimeValue = EventTracker2.getCheckInterval();

		// For example, an interval of 60 gives 60000 and an interval of 5 gives 30000.
		return (checkTimeValue < 10 ? 30 : checkTimeValue) * 1000;		// Values below 10 seconds fall back to 30 seconds
	}

	/**
	 * Only getConfiguredPartnerId reads this field; the singleton-based getters ignore it.
	 */
	public void setPartnerProvider(PartnerProvider partnerProvider) {
		this.partnerProvider = partnerProvider;
	}

	/**
	 * Writes through setOption, so the new value replaces the default and is seen by
	 * shouldSendResultCancelledOnTerminate.
	 */
	public void setSendResultCancelledOnTerminate(boolean sendResultCancelledOnTerminate) {
		setOption(ConfigurationOptions.SEND_RESULT_CANCELLED_ON_TERMINATE, sendResultCancelledOnTerminate);
	}

	/**
	 * Keys of the options map; each holds one Boolean filled from ConfigDefaults, and a public
	 * getter reads it by name.
	 */
	protected enum ConfigurationOptions {
        SHOULD_RETURN_RESULT_TO_CALLER_INTENT_ON_NEW_INTENT,
		SEND_RESULT_ON_PLAYER_DISMISS,
        ALLOW_PUBLISH_TO_CLOUD,
        ALLOW_REALTIMES_SAVE_MENU,
        SHOW_SAVE_DIALOG_ON_BACK_KEY_PRESS,
        SEND_RESULT_CANCELLED_ON_TERMINATE,
		SHOW_UPDATE_PROMPT_ON_PREMIUM_TRIGGER,
		SAVE_REALTIMES_EXPORTS_TO_VIDEO,
		CONTENT_FILTER_ADD_MORE_BUTTON_ENABLED,
		SCENE_EDITING_ENABLED,
		OVERRIDE_UNKNOWN_TO_FREE_USER_ACCOUNT_TYPE,
        USER_HAS_TO_ENABLE_SHARING,
		USE_EXTERNAL_NARRATION_FILE_NAMING,
		STORE_EDITED_CONTENT_IN_MEDIA_LIBRARY,
        ENFORCE_ACCOUNT_TYPE_CHECKING,
		CREATING_ALBUMS_BY_SDK_SPEC,
        KEEP_TRACK_OF_INITIALLY_RESOLVED_RT_GROUP,
        SHOULD_QUIT_APP_FROM_VIDEO_PRESENTER,
        KEEP_TRACK_OF_CASTED_RT_GROUP,
		SHOULD_ENFORCE_PLAYBACK_DURATION_UPON_RESOLVING_RTG,
		SHOULD_SHOW_CONTEXT_IN_PLAYER_BEFORE_FIRST_RUN,
        VERY_PRIVATE_SHARING,
		SHOULD_DISPLAY_ALBUM_CREATED_TOAST,
		IS_WATERMARK_REMOVAL_PREMIUM_OPTION,
		ARE_FEATURED_TRACKS_PREMIUM_OPTIONS,
		ARE_TRANSITIONS_PREMIUM_OPTIONS,
        SHOULD_REGISTER_CONTACT_MANAGER_OBSERVER,
		SHOULD_MATCH_ADDRESS_BOOK_AGAINST_CONTACTS_INFO,
        SHOULD_DISPLAY_KDDI_CONTACT_BUTTONS,
		SHOULD_SHOW_PROFILE_COMPLETION,
		ARE_FILTERS_PREMIUM,
		ARE_ALL_ACCOUNTS_NON_FREE,
        CAN_UNLINK_KDDI_ACCOUNT,
		USER_CAN_CANCEL_PROFILE_COMPLETION,
		SHOULD_OFFER_AUTOBACKUP,
		CAN_SHOW_SHARE_VIEW_MESSAGE_FRAME,
        CAN_SAVE_STORY_TO_LOCAL_DB,
		IS_AUTOBACKUP_ENABLED,
		IS_FIRST_AND_LAST_NAME_REQUIRED,
		IS_REAL_STORAGE_ALLOWED,
		SHOULD_TERMINATE_ON_SDK_INVOCATION_ERROR,
		IS_WATERMARK_ENABLED,
		DOES_SHARING_REDUCE_CLOUD_STORAGE
	}

	/**
	 * Keys of the locations map; the stored values are folder names that the directory methods
	 * join to the files folder or to external storage.
	 */
	protected enum StorageLocations {
		ASSET_CACHE_DIRECTORY_NAME,
        TRANSIENT_DEVICE_DOWNLOAD_DIRECTORY_NAME,
        RTA_DOWNLOAD_DIRECTORY_NAME,
		DYNAMIC_ASSET_CACHE_DIRECTORY_NAME,
		CURATION_CACHE_DIRECTORY_NAME,
		PERSISTENT_IMAGE_CACHE_DIRECTORY_NAME,
		VOICE_NARRATIONS_DIRECTORY_NAME,
		EXTERNAL_APPS_SHARING_DIRECTORY_NAME,
        DOWNLOADED_IMAGE_DIRECTORY_NAME,
        DEFAULT_EXPORT_DIRECTORY_NAME
	}

}
