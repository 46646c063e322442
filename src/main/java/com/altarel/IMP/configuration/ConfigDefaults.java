/*
 * Supplies the default value of every boolean configuration option and the name of every storage
 * directory, as EnumMaps built afresh on each call. Because each getter returns a new map, a
 * caller can change or merge in its own values without touching the next caller's copy. The maps
 * iterate in the enums' declaration order, not in the order the puts appear.
 */
package com.altarel.IMP.configuration;

import java.util.EnumMap;
import java.util.Map;

/**
 * Default values of AppConfig's options and storage directory names: the app as sold to
 * everyone, with no partner. Every option a getter reads has a value here.
 */
class ConfigDefaults {

	/**
	 * A new ConfigurationOptions constant needs a put here too: an absent key makes get return
	 * null, which throws NullPointerException wherever it is unboxed to a boolean.
	 */
	Map<AppConfig.ConfigurationOptions, Boolean> getConfigurationOptions() {
		// EnumMap stores by the enum's ordinal and throws on a null key, so only real
		// AppConfig.ConfigurationOptions constants can be put.
		Map<AppConfig.ConfigurationOptions, Boolean> o = new EnumMap<AppConfig.ConfigurationOptions, Boolean>(AppConfig.ConfigurationOptions.class);

		o.put(AppConfig.ConfigurationOptions.SHOULD_RETURN_RESULT_TO_CALLER_INTENT_ON_NEW_INTENT, false);
		o.put(AppConfig.ConfigurationOptions.SEND_RESULT_ON_PLAYER_DISMISS, false);
		o.put(AppConfig.ConfigurationOptions.ALLOW_PUBLISH_TO_CLOUD, true);
		o.put(AppConfig.ConfigurationOptions.ALLOW_REALTIMES_SAVE_MENU, true);
		o.put(AppConfig.ConfigurationOptions.SHOW_SAVE_DIALOG_ON_BACK_KEY_PRESS, false);
		o.put(AppConfig.ConfigurationOptions.SEND_RESULT_CANCELLED_ON_TERMINATE, false);
		o.put(AppConfig.ConfigurationOptions.SHOW_UPDATE_PROMPT_ON_PREMIUM_TRIGGER, false);
		o.put(AppConfig.ConfigurationOptions.SAVE_REALTIMES_EXPORTS_TO_VIDEO, false);
		o.put(AppConfig.ConfigurationOptions.CONTENT_FILTER_ADD_MORE_BUTTON_ENABLED, true);
		// AppConfiguration.isEditingEnabled reads this option through getOption; left true,
		// canEditItem depends only on whether the item is available locally.
		o.put(AppConfig.ConfigurationOptions.SCENE_EDITING_ENABLED, true);
		o.put(AppConfig.ConfigurationOptions.OVERRIDE_UNKNOWN_TO_FREE_USER_ACCOUNT_TYPE, true);
		o.put(AppConfig.ConfigurationOptions.USER_HAS_TO_ENABLE_SHARING, false);
		o.put(AppConfig.ConfigurationOptions.USE_EXTERNAL_NARRATION_FILE_NAMING, false);
		o.put(AppConfig.ConfigurationOptions.STORE_EDITED_CONTENT_IN_MEDIA_LIBRARY, true);
		o.put(AppConfig.ConfigurationOptions.ENFORCE_ACCOUNT_TYPE_CHECKING, true);
		o.put(AppConfig.ConfigurationOptions.CREATING_ALBUMS_BY_SDK_SPEC, false);
		o.put(AppConfig.ConfigurationOptions.KEEP_TRACK_OF_INITIALLY_RESOLVED_RT_GROUP, false);
		o.put(AppConfig.ConfigurationOptions.SHOULD_QUIT_APP_FROM_VIDEO_PRESENTER, false);
		o.put(AppConfig.ConfigurationOptions.KEEP_TRACK_OF_CASTED_RT_GROUP, false);
		o.put(AppConfig.ConfigurationOptions.SHOULD_ENFORCE_PLAYBACK_DURATION_UPON_RESOLVING_RTG, true);
		o.put(AppConfig.ConfigurationOptions.SHOULD_SHOW_CONTEXT_IN_PLAYER_BEFORE_FIRST_RUN, false);
		o.put(AppConfig.ConfigurationOptions.VERY_PRIVATE_SHARING, false);
		o.put(AppConfig.ConfigurationOptions.SHOULD_DISPLAY_ALBUM_CREATED_TOAST, true);
		o.put(AppConfig.ConfigurationOptions.IS_WATERMARK_REMOVAL_PREMIUM_OPTION, true);
		o.put(AppConfig.ConfigurationOptions.ARE_FEATURED_TRACKS_PREMIUM_OPTIONS, true);
		o.put(AppConfig.ConfigurationOptions.ARE_TRANSITIONS_PREMIUM_OPTIONS, true);
		o.put(AppConfig.ConfigurationOptions.SHOULD_REGISTER_CONTACT_MANAGER_OBSERVER, true);
		o.put(AppConfig.ConfigurationOptions.SHOULD_MATCH_ADDRESS_BOOK_AGAINST_CONTACTS_INFO, true);
		// Read by isKddiEnabled, which isAuEnabled simply repeats; left false, both answer false.
		o.put(AppConfig.ConfigurationOptions.SHOULD_DISPLAY_KDDI_CONTACT_BUTTONS, false);
		o.put(AppConfig.ConfigurationOptions.SHOULD_SHOW_PROFILE_COMPLETION, true);
		o.put(AppConfig.ConfigurationOptions.ARE_FILTERS_PREMIUM, true);
		o.put(AppConfig.ConfigurationOptions.ARE_ALL_ACCOUNTS_NON_FREE, false);
		o.put(AppConfig.ConfigurationOptions.CAN_UNLINK_KDDI_ACCOUNT, false);
		o.put(AppConfig.ConfigurationOptions.USER_CAN_CANCEL_PROFILE_COMPLETION, true);
		o.put(AppConfig.ConfigurationOptions.SHOULD_OFFER_AUTOBACKUP, true);
		// Read through getOption by isShareMessageEnabled, which answers true under this default.
		o.put(AppConfig.ConfigurationOptions.CAN_SHOW_SHARE_VIEW_MESSAGE_FRAME, true);
		o.put(AppConfig.ConfigurationOptions.CAN_SAVE_STORY_TO_LOCAL_DB, true);
		o.put(AppConfig.ConfigurationOptions.IS_AUTOBACKUP_ENABLED, true);
		o.put(AppConfig.ConfigurationOptions.IS_FIRST_AND_LAST_NAME_REQUIRED, false);
		o.put(AppConfig.ConfigurationOptions.IS_REAL_STORAGE_ALLOWED, true);
		o.put(AppConfig.ConfigurationOptions.SHOULD_TERMINATE_ON_SDK_INVOCATION_ERROR, false);
		o.put(AppConfig.ConfigurationOptions.IS_WATERMARK_ENABLED, true);
		o.put(AppConfig.ConfigurationOptions.DOES_SHARING_REDUCE_CLOUD_STORAGE, false);
		return o;
	}

	/**
	 * Directory names: the cache ones under the app's files directory, the others under shared
	 * storage.
	 */
	Map<AppConfig.StorageLocations, String> getStorageLocations() {
		Map<AppConfig.StorageLocations, String> l = new EnumMap<AppConfig.StorageLocations, String>(AppConfig.StorageLocations.class);

		l.put(AppConfig.StorageLocations.ASSET_CACHE_DIRECTORY_NAME, "asset_cache");
		l.put(AppConfig.StorageLocations.TRANSIENT_DEVICE_DOWNLOAD_DIRECTORY_NAME, "transient_downloads");
		l.put(AppConfig.StorageLocations.RTA_DOWNLOAD_DIRECTORY_NAME, "rta_downloads");
		l.put(AppConfig.StorageLocations.DYNAMIC_ASSET_CACHE_DIRECTORY_NAME, "dynamic_asset_cache");
		l.put(AppConfig.StorageLocations.CURATION_CACHE_DIRECTORY_NAME, "curation_cache");
		l.put(AppConfig.StorageLocations.PERSISTENT_IMAGE_CACHE_DIRECTORY_NAME, "persistent_image_cache");
		l.put(AppConfig.StorageLocations.VOICE_NARRATIONS_DIRECTORY_NAME, "Narrations");
		l.put(AppConfig.StorageLocations.EXTERNAL_APPS_SHARING_DIRECTORY_NAME, "Shared");
		// Download and Movies equal the values of Android's Environment.DIRECTORY_DOWNLOADS and
		// DIRECTORY_MOVIES, the standard public folders for downloads and videos.
		l.put(AppConfig.StorageLocations.DOWNLOADED_IMAGE_DIRECTORY_NAME, "Download");
		l.put(AppConfig.StorageLocations.DEFAULT_EXPORT_DIRECTORY_NAME, "Movies");
		return l;
	}
}
