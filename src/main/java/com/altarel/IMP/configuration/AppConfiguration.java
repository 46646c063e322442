package com.altarel.IMP.configuration;

import android.content.res.Resources;
import android.view.View;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.Notification;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.purchase.BillingChannel;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.FeatureFlags;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The app's current configuration, and the configuration used when no partner configures the
 * app. Partner and carrier configurations extend this class and override its answers.
 *
 * The answers callers ask for under their own names are AppConfig's settings; each one below
 * says which.
 */
public class AppConfiguration extends AppConfig {

	private static AppConfiguration current;

	public AppConfiguration() {
		super("");
	}

	/**
	 * Sets up the configuration for this launch, once; reset() lets the next launch set it up
	 * again.
	 */
	public static synchronized void initialize() {
		if (current == null) {
			current = new AppConfiguration();
			current.onInitialize();
		}
	}

	public static synchronized void reset() {
		current = null;
	}

	public static synchronized AppConfiguration getInstance() {
		initialize();
		return current;
	}

	public static AppConfig getCurrent() {
		return getInstance();
	}

	public static AppConfig getAppConfig() {
		return getInstance();
	}

	public static AppConfig getConfig() {
		return getInstance();
	}

	public static AppConfiguration getSettings() {
		return getInstance();
	}

	/** Cached values are computed again on their next use. */
	public void refresh() {
		cachedCheckTime = 0;
		timeout = 0;
	}

	/* Editions, purchases and limits */

	public boolean isPremiumEdition() { return areAllAccountsNonFree(); }

	public boolean isPremiumUnlocked() { return areAllAccountsNonFree(); }

	public boolean isPurchasingDisabled() { return isPartnerBuild(); }

	public boolean isPurchaseEnabled() { return !isPurchasingDisabled(); }

	public boolean isUpsellHeaderOverlayEnabled() { return isPurchaseEnabled() && !areAllAccountsNonFree(); }

	public void startUpgradePurchase(BillingChannel.PurchaseFinishedHandler handler) { purchaseCurrentOffer(handler); }

	/** Starts buying the current offer; true as a purchase was started. */
	public boolean purchasePremiumStory(RealTimesGroup story, BillingChannel.PurchaseFinishedHandler handler) {
		purchaseCurrentOffer(handler);
		return true;
	}

	public boolean requiresPurchaseCheck(RealTimesGroup story) { return shouldEnforcePlaybackDuration(story); }

	public boolean treatUnknownAsFree() { return shouldOverrideUnknownToFreeUserAccountType(); }

	public boolean isLimitEnforced() { return isAccountTypeCheckingEnforced(); }

	public boolean isUnlimitedAllowed() { return false; }

	public int getEnforcePurchaseTitleId() { return getEnforcePurchaseTitle(); }

	/** Takes the story length limit in seconds as its argument. */
	public int getEnforcePurchaseMessageId() { return R.string.enforce_purchase_message; }

	public void presentDialog(ViewController.PresentationCompletionHandler handler) { showPremiumStoryShareInfo(handler); }

	/* Premium options */

	public boolean arePremiumFiltersEnabled() { return areFiltersPremium(); }

	public boolean arePremiumTransitionsEnabled() { return areTransitionsPremiumOptions(); }

	public boolean isFeaturedTrackRestricted() { return areFeaturedTracksPremiumOptions(); }

	public boolean isWatermarkRequired() { return isWatermarkEnabled(); }

	public boolean isWatermarkForFreeUsersEnabled() { return isWatermarkEnabled(); }

	public boolean isPremiumStoryWatermarkRemovable() { return isWatermarkRemovalPremiumOption(); }

	public Object getWatermarkImage() { return getWatermark(); }

	/* Features */

	public boolean isCastingEnabled() { return FeatureFlags.castingEnabled; }

	public boolean isFirstRunBypassed() { return isPartnerModeEnabled(); }

	public boolean isHeroFrameEnabled() { return shouldShowContextInPlayerBeforeFirstRun(); }

	public boolean isExtraActionEnabled() { return isRealTimesSaveMenuAllowed(); }

	public boolean isAddMoreEnabled() { return isContentFilterAddMoreButtonEnabled(); }

	public boolean isEditingEnabled() { return getOption(ConfigurationOptions.SCENE_EDITING_ENABLED); }

	public boolean canEditItem(MediaItem item) { return isEditingEnabled() && item.isAvailableLocally(); }

	public boolean isShareEnabled() { return isSharingConfirmed(); }

	public boolean isPreferenceEnabled() { return true; }

	public boolean isAlbumsEnabled() { return true; }

	public boolean isAddToAlbumEnabled() { return isAlbumsEnabled(); }

	public boolean isCreateAlbumFeedbackEnabled() { return shouldDisplayAlbumCreatedToast(); }

	public boolean isVideoExportMode() { return shouldSaveRealTimesExportsToVideo(); }

	/** What a saved story is kept as: 1, a video on the phone, where exports are saved to video; else 0, the story. */
	public int getSaveType() { return shouldSaveRealTimesExportsToVideo() ? 1 : 0; }

	public boolean isTripSupported() { return true; }

	public boolean isAudioFromVideoAvailable(RealTimesGroup story) { return true; }

	public boolean isRealCloudEnabled() { return isRealStorageAllowed(); }

	public boolean isRealCloudHidden() { return !isRealStorageAllowed(); }

	public boolean isCloudOperationsEnabled() { return isPublishToCloudAllowed(); }

	public boolean isCloudCollectionsEnabled() { return isPublishToCloudAllowed(); }

	public boolean isDeviceSyncEnabled() { return false; }

	public boolean isDeviceHubEnabled() { return false; }

	public boolean isStoryServerEnabled() { return false; }

	public boolean isLocalDeleteDisabled() { return false; }

	public boolean isAddressBookMatchingEnabled() { return shouldMatchAddressBookAgainstContactsInfo(); }

	public boolean isKddiEnabled() { return getOption(ConfigurationOptions.SHOULD_DISPLAY_KDDI_CONTACT_BUTTONS); }

	/** au (KDDI) users are favored recipients where the KDDI contact buttons are shown. */
	public boolean isAuEnabled() { return isKddiEnabled(); }

	public boolean isShareMessageEnabled() { return getOption(ConfigurationOptions.CAN_SHOW_SHARE_VIEW_MESSAGE_FRAME); }

	public boolean isCredentialsPromptCancelable() { return canUserCancelProfileCompletion(); }

	/** First and last name are needed only where the configuration asks for them. */
	public boolean hasCompleteProfile(User user) {
		return !isFirstAndLastNameRequired()
				|| (IMPUtil.isNotEmpty(user.getFirstName()) && IMPUtil.isNotEmpty(user.getLastName()));
	}

	/* Player */

	public boolean shouldFinishOnBackKey() { return shouldQuitAppFromVideoPresenter(); }

	public boolean shouldBroadcastPlayerDismissal() { return shouldSendResultOnPlayerDismiss(); }

	public boolean shouldPickRandomRealTime() { return false; }

	public boolean shouldDeferClick(View view) { return handleViewClick(view); }

	public void runDeferredClick(Runnable click) { runPendingTask(click); }

	/* Values */

	public IMPUtil.ParentPartnerId getParentPartnerId() { return getPartnerId(); }

	public URL chooseUrl(URL url, URL alternativeUrl) { return selectUrl(url, alternativeUrl); }

	public String getSavedMessage() { return getStorySavedMessage(); }

	/** The profile a published story's videos are uploaded in: the upload quality setting's. */
	public com.altarel.transcoder.HelixVideoTranscoder.Profile getPublishSettings() { return com.altarel.IMP.transfermanager.transfer.TranscodingTransfer.getSettingsProfile(); }

	public String getInitiatorName(Notification notification, Resources resources) { return getDisplayName(notification, resources); }

	public Date toDate(long time) { return getExpirationDate(time); }

	/** Part of a media URL that marks the URL to keep when items are merged; none by default. */
	public String getUrlKey() { return ""; }

	/** The signed-in user's cloud id, or null. */
	public String getUserGuid() {
		Device device = DeviceManager.getInstance().getDevice(8);
		User user = (device != null) ? device.getUser() : null;
		return (user != null) ? user.getCloudId() : null;
	}

	/* Stories */

	// The tracks bundled in the assets, as rt_<name>.m4a with the artwork drawable artwork_<name>.
	private static final String[] BUNDLED_TRACKS = {
		"breakfast_ukulele", "happy_summer_journey", "happy_to_be_here", "inspire", "lively_sunny",
		"piano_music_inspiration", "shining_bright", "skip_and_strut", "uke_n_whistle", "winner"
	};

	/** Target length of a new story in milliseconds, for free accounts. */
	public long getDefaultTargetDuration() { return AppSettings.getLong("rt_default_target_duration", 30000L); }

	/** Target length of a new story in milliseconds, for premium accounts; also their limit. */
	public long getPremiumTargetDuration() { return AppSettings.getLong("rt_premium_target_duration", 60000L); }

	/** The longest story a free account may make, in milliseconds. */
	public long getStoryLengthLimit() { return AppSettings.getLong("rt_story_length_limit", 30000L); }

	/** Asset drawn behind the title card of a story without artwork; none by default. */
	public String getPrerollBackgroundAssetPath() { return AppSettings.getString("rt_preroll_background_asset", null); }

	/** Ids of the bundled tracks (asset://audio?p=file), in the order of the lists below. */
	public List<String> getBundledTrackGpids() {
		List<String> gpids = new ArrayList<String>();
		for (String name : BUNDLED_TRACKS) {
			gpids.add("asset://audio?p=rt_" + name + ".m4a");
		}
		return gpids;
	}

	/** Titles of the bundled tracks. */
	public List<String> getLocalTrackGpids() {
		List<String> titles = new ArrayList<String>();
		for (String name : BUNDLED_TRACKS) {
			StringBuilder title = new StringBuilder();
			for (String word : name.split("_")) {
				if (title.length() > 0) {
					title.append(' ');
				}
				title.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
			}
			titles.add(title.toString());
		}
		return titles;
	}

	/** Subtitles of the bundled tracks (none). */
	public List<String> getNarrationGpids() {
		List<String> subtitles = new ArrayList<String>();
		for (int i = 0; i < BUNDLED_TRACKS.length; i++) {
			subtitles.add("");
		}
		return subtitles;
	}

	/** Artwork drawables of the bundled tracks. */
	public List<Integer> getPresetIntegers() {
		Resources resources = App.getInstance().getResources();
		List<Integer> ids = new ArrayList<Integer>();
		for (String name : BUNDLED_TRACKS) {
			ids.add(resources.getIdentifier("artwork_" + name, "drawable", App.getInstance().getPackageName()));
		}
		return ids;
	}
}
