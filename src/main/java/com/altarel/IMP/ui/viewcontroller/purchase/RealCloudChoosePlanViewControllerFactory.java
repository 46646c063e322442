/*
 * Builds a PlanMessageBuilder for each situation that prompts the user to choose a storage plan:
 * album, upload, cloud upload, recommended, out-of-space and backup triggers. Each public factory
 * sorts a byte count into one of three RequestedStorage tiers through storageForBytes and sets a
 * tier-specific message. It then calls applyPlanOptions, which adds display flags, title and
 * button texts and decline texts for the same tier. The cloud-upload and out-of-space factories
 * add the cloud device's used storage to the requested bytes before sorting. Most factories also
 * record an "Origination" tracking attribute naming the trigger.
 */
package com.altarel.IMP.ui.viewcontroller.purchase;

import android.content.res.Resources;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.eventtracker.EventKeys;
import com.altarel.IMP.eventtracker.EventStrings;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.RealPlayerCloud.R;

/**
 * Stateless holder of static factories; every call starts from a fresh PlanMessageBuilder, so no
 * state carries over between prompts.
 */
public class RealCloudChoosePlanViewControllerFactory
{
    /**
     * Tier picked from a byte count by storageForBytes; every later choice of flags and texts
     * switches on this value.
     */
    public enum RequestedStorage
    {
        STORAGE_1GB,
        STORAGE_25GB,
        STORAGE_UNLIMITED
    }

    /**
     * Maps a byte count to a tier with two thresholds, so negative or zero counts land in
     * STORAGE_1GB. Example: 500,000,000 bytes gives STORAGE_1GB; 5,000,000,000 is at least
     * 1073741824 but below 26843545600, giving STORAGE_25GB; 30,000,000,000 gives
     * STORAGE_UNLIMITED.
     */
    private static RequestedStorage storageForBytes(long storageBytes) {
        RequestedStorage requestedStorage;
        if (storageBytes < 1073741824) {
            requestedStorage = RequestedStorage.STORAGE_1GB;
        } else if (storageBytes < 26843545600L) {
            requestedStorage = RequestedStorage.STORAGE_25GB;
        } else {
            requestedStorage = RequestedStorage.STORAGE_UNLIMITED;
        }
        return requestedStorage;
    }

    /**
     * Combines bit 1 (set only on tablets) with a tier bit: 2 for both the 1GB and 25GB tiers, 4
     * for unlimited. Example: a tablet asking for the 25GB tier gets 1 | 2 = 3, and a phone asking
     * for unlimited gets 4. The result replaces any earlier flags on the builder.
     */
    private static void applyStorageFlags(PlanMessageBuilder builder, RequestedStorage requestedStorage) {
        int flags = 0;
        if (UIUtils.isTablet()) {
            flags |= 1;
        }
        switch (requestedStorage) {
            case STORAGE_1GB:
                flags |= 2;
                break;
            case STORAGE_UNLIMITED:
                flags |= 4;
                break;
            case STORAGE_25GB:
                flags |= 2;
                break;
        }
        builder.setFlags(flags);
    }

    /**
     * Sets the title, subtitle, detail, note and button texts. With isCloud the CLOUD_* keys are
     * used whatever the tier. Otherwise only the 1GB and 25GB tiers have keys, so a non-cloud
     * STORAGE_UNLIMITED request leaves all five texts unset.
     */
    private static void applyTrackingEvents(PlanMessageBuilder builder,
                                            boolean isCloud,
                                            RequestedStorage requestedStorage) {
        if (isCloud) {
            builder.setTitleText(EventStrings.getString(EventKeys.CLOUD_TITLE, null));
            builder.setSubtitleText(EventStrings.getString(EventKeys.CLOUD_SUBTITLE, null));
            builder.setDetailText(EventStrings.getString(EventKeys.CLOUD_DETAIL, null));
            builder.setNoteText(EventStrings.getString(EventKeys.CLOUD_NOTE, null));
            builder.setButtonText(EventStrings.getString(EventKeys.CLOUD_BUTTON, null));
            return;
        }
        // No STORAGE_UNLIMITED case, so that tier falls through without setting anything.
        switch (requestedStorage) {
            case STORAGE_1GB:
                builder.setTitleText(EventStrings.getString(EventKeys.PLAN_1GB_TITLE, null));
                builder.setSubtitleText(EventStrings.getString(EventKeys.PLAN_1GB_SUBTITLE, null));
                builder.setDetailText(EventStrings.getString(EventKeys.PLAN_1GB_DETAIL, null));
                builder.setNoteText(EventStrings.getString(EventKeys.PLAN_1GB_NOTE, null));
                builder.setButtonText(EventStrings.getString(EventKeys.PLAN_1GB_BUTTON, null));
                break;
            case STORAGE_25GB:
                builder.setTitleText(EventStrings.getString(EventKeys.PLAN_25GB_TITLE, null));
                builder.setSubtitleText(EventStrings.getString(EventKeys.PLAN_25GB_SUBTITLE, null));
                builder.setDetailText(EventStrings.getString(EventKeys.PLAN_25GB_DETAIL, null));
                builder.setNoteText(EventStrings.getString(EventKeys.PLAN_25GB_NOTE, null));
                builder.setButtonText(EventStrings.getString(EventKeys.PLAN_25GB_BUTTON, null));
                break;
        }
    }

    /**
     * Sets the decline text and its warning for the tier. Only the 25GB tier looks at isCloud. The
     * unlimited tier sets no decline text, and reads its warning straight from resources, chosen
     * by the current account type.
     */
    private static void applyPlanMessages(PlanMessageBuilder builder,
                                          boolean isCloud,
                                          RequestedStorage requestedStorage,
                                          Resources resources) {
        switch (requestedStorage) {
            case STORAGE_1GB:
                builder.setDeclineText(EventStrings.getString(EventKeys.PLAN_1GB_DECLINE, null));
                // The 1GB warning is looked up with an empty string as the second argument, where
                // the other lookups here pass null or a string resource.
                builder.setDeclineWarningText(EventStrings.getString(EventKeys.PLAN_1GB_DECLINE_WARNING, ""));
                return;
            case STORAGE_25GB:
                if (isCloud) {
                    builder.setDeclineText(EventStrings.getString(EventKeys.CLOUD_25GB_DECLINE, null));
                    builder.setDeclineWarningText(EventStrings.getString(EventKeys.CLOUD_25GB_DECLINE_WARNING, R.string.selecting_free_plan_will_cancel_action));
                    return;
                } else {
                    builder.setDeclineText(EventStrings.getString(EventKeys.PLAN_25GB_DECLINE, null));
                    builder.setDeclineWarningText(EventStrings.getString(EventKeys.PLAN_25GB_DECLINE_WARNING, R.string.selecting_free_plan_will_cancel_action));
                    return;
                }
            case STORAGE_UNLIMITED:
                // A FREE account gets the "selecting free plan" warning; every other account type
                // gets the "staying with current plan" warning.
                if (UIUtils.getAccountType() == User.AccountType.FREE) {
                    builder.setDeclineWarningText(resources.getString(R.string.selecting_free_plan_will_cancel_action));
                    return;
                } else {
                    builder.setDeclineWarningText(resources.getString(R.string.staying_with_current_plan_will_cancel_action));
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Applies flags, texts and decline messages in turn. Each step calls different builder
     * setters, except that flags are replaced outright. Callers set the main message themselves,
     * before or after this call.
     */
    private static void applyPlanOptions(PlanMessageBuilder builder,
                                         boolean isCloud,
                                         RequestedStorage requestedStorage,
                                         Resources resources) {
        applyStorageFlags(builder, requestedStorage);
        applyTrackingEvents(builder, isCloud, requestedStorage);
        applyPlanMessages(builder, isCloud, requestedStorage, resources);
    }

    /**
     * Album prompt sized by the given bytes alone, with isCloud false. Example: storageBytes
     * 2,000,000,000 gives STORAGE_25GB, the ALBUM_TRIGGER_25GB_MESSAGE key and the PLAN_25GB_*
     * texts.
     */
    public static PlanMessageBuilder createAlbumTriggerPlan(long storageBytes, Resources resources) {
        PlanMessageBuilder builder = new PlanMessageBuilder();
        RequestedStorage requestedStorage = storageForBytes(storageBytes);
        switch (requestedStorage) {
            case STORAGE_1GB:
                builder.setMessage(EventStrings.getString(EventKeys.ALBUM_TRIGGER_1GB_MESSAGE, R.string.choose_plans_message_album_trigger_local_lt_1));
                break;
            case STORAGE_25GB:
                builder.setMessage(EventStrings.getString(EventKeys.ALBUM_TRIGGER_25GB_MESSAGE, R.string.choose_plans_message_album_trigger_local_gt_1));
                break;
            case STORAGE_UNLIMITED:
                // The unlimited tier has no event key and reads the "gt_1" resource string
                // directly.
                builder.setMessage(resources.getString(R.string.choose_plans_message_album_trigger_local_gt_1));
                break;
        }
        applyPlanOptions(builder, false, requestedStorage, resources);
        builder.putTrackingAttribute("Origination", "Album_Trigger");
        return builder;
    }

    /**
     * Same flow as the album prompt but with upload message keys and an "Upload_Trigger"
     * origination.
     */
    public static PlanMessageBuilder createUploadTriggerPlan(long storageBytes, Resources resources) {
        PlanMessageBuilder builder = new PlanMessageBuilder();
        RequestedStorage requestedStorage = storageForBytes(storageBytes);
        switch (requestedStorage) {
            case STORAGE_1GB:
                builder.setMessage(EventStrings.getString(EventKeys.UPLOAD_TRIGGER_1GB_MESSAGE, R.string.choose_plans_message_upload_trigger_local_lt_1));
                break;
            case STORAGE_25GB:
                builder.setMessage(EventStrings.getString(EventKeys.UPLOAD_TRIGGER_25GB_MESSAGE, R.string.choose_plans_message_upload_trigger_local_gt_1));
                break;
            case STORAGE_UNLIMITED:
                builder.setMessage(resources.getString(R.string.choose_plans_message_upload_trigger_local_gt_1));
                break;
        }
        applyPlanOptions(builder, false, requestedStorage, resources);
        builder.putTrackingAttribute("Origination", "Upload_Trigger");
        return builder;
    }

    /**
     * Expects DeviceManager to hold a CloudDevice under "RPCLOUD"; if the lookup returns another
     * type the cast throws, and if it returns null the getStorageUsed call throws. The tier comes
     * from used plus requested bytes. Example: 900,000,000 used plus 200,000,000 requested is
     * 1,100,000,000, which gives STORAGE_25GB. The 1GB tier sets no message, and isCloud true
     * selects the CLOUD_* texts.
     */
    public static PlanMessageBuilder createCloudUploadPlan(long storageBytes, Resources resources) {
        CloudDevice cloudDevice = (CloudDevice) DeviceManager.getInstance().getDevice("RPCLOUD");
        PlanMessageBuilder builder = new PlanMessageBuilder();
        RequestedStorage requestedStorage = storageForBytes(cloudDevice.getStorageUsed() + storageBytes);
        switch (requestedStorage) {
            case STORAGE_25GB:
                builder.setMessage(EventStrings.getString(EventKeys.CLOUD_UPLOAD_TRIGGER_25GB_MESSAGE, R.string.choose_plans_message_upload_trigger));
                break;
            case STORAGE_UNLIMITED:
                builder.setMessage(resources.getString(R.string.choose_plans_message_upload_trigger));
                break;

        }
        applyPlanOptions(builder, true, requestedStorage, resources);
        builder.putTrackingAttribute("Origination", "Upload_Trigger");
        return builder;
    }

    /**
     * Recommended-plan prompt sized by the given bytes, with isCloud false and no origination
     * attribute.
     */
    public static PlanMessageBuilder createRecommendedPlan(long storageBytes, Resources resources) {
        PlanMessageBuilder builder = new PlanMessageBuilder();
        RequestedStorage requestedStorage = storageForBytes(storageBytes);
        switch (requestedStorage) {
            case STORAGE_1GB:
                builder.setMessage(EventStrings.getString(EventKeys.RECOMMENDED_PLAN_1GB_MESSAGE, R.string.choose_recommended_plan_to_continue));
                break;
            case STORAGE_25GB:
                builder.setMessage(EventStrings.getString(EventKeys.RECOMMENDED_PLAN_25GB_MESSAGE, R.string.choose_recommended_plan_to_continue));
                break;
            case STORAGE_UNLIMITED:
                builder.setMessage(resources.getString(R.string.choose_recommended_plan_to_continue));
                break;
        }
        applyPlanOptions(builder, false, requestedStorage, resources);
        return builder;
    }

    /**
     * Like createCloudUploadPlan, sizes the tier by the cloud device's used storage plus
     * storageBytes and shares its "RPCLOUD" precondition. Unlike it, the 1GB tier gets a message,
     * using the RECOMMENDED_PLAN_1GB_MESSAGE key. Here the origination attribute is recorded
     * before the plan options are applied.
     */
    public static PlanMessageBuilder createOutOfSpacePlan(long storageBytes, Resources resources) {
        CloudDevice cloudDevice = (CloudDevice) DeviceManager.getInstance().getDevice("RPCLOUD");
        PlanMessageBuilder builder = new PlanMessageBuilder();
        RequestedStorage requestedStorage = storageForBytes(cloudDevice.getStorageUsed() + storageBytes);
        switch (requestedStorage) {
            case STORAGE_1GB:
                builder.setMessage(EventStrings.getString(EventKeys.RECOMMENDED_PLAN_1GB_MESSAGE, R.string.choose_recommended_plan_to_continue));
                break;
            case STORAGE_25GB:
                builder.setMessage(EventStrings.getString(EventKeys.OUT_OF_SPACE_25GB_MESSAGE, R.string.choose_recommended_plan_to_continue));
                break;
            case STORAGE_UNLIMITED:
                builder.setMessage(resources.getString(R.string.choose_recommended_plan_to_continue));
                break;
        }
        builder.putTrackingAttribute("Origination", "Out_Of_Space");
        applyPlanOptions(builder, true, requestedStorage, resources);
        return builder;
    }

    /**
     * isInitial picks the 25GB message key and also switches the texts: an initial backup uses the
     * plan texts (isCloud false), while a later backup uses the cloud texts (isCloud true).
     */
    public static PlanMessageBuilder createBackupTriggerPlan(boolean isInitial, long storageBytes, Resources resources) {
        PlanMessageBuilder builder = new PlanMessageBuilder();
        RequestedStorage storage = storageForBytes(storageBytes);
        switch (storage) {
            case STORAGE_1GB:
                builder.setMessage(EventStrings.getString(EventKeys.BACKUP_TRIGGER_1GB_MESSAGE, R.string.choose_plans_message_backup_trigger_local_lt_1));
                break;
            case STORAGE_25GB:
                if (isInitial) {
                    builder.setMessage(EventStrings.getString(EventKeys.INITIAL_BACKUP_TRIGGER_25GB_MESSAGE, R.string.choose_plans_message_backup_trigger_local_gt_1));
                } else {
                    builder.setMessage(EventStrings.getString(EventKeys.BACKUP_TRIGGER_25GB_MESSAGE, R.string.choose_plans_message_backup_trigger_local_gt_1));
                }
                break;
            case STORAGE_UNLIMITED:
                builder.setMessage(resources.getString(R.string.choose_plans_message_backup_trigger_local_gt_1));
                break;
        }
        applyPlanOptions(builder, !isInitial, storage, resources);
        builder.putTrackingAttribute("Origination", "Backup_Trigger");

        return builder;
    }

    /**
     * Sizes a backup prompt from the media library's total size, or from 0 bytes when
     * hasMediaLibrary is false, which always yields the STORAGE_1GB tier.
     */
    public static PlanMessageBuilder createBackupPlan(boolean isInitial, boolean hasMediaLibrary, Resources resources) {
        if (hasMediaLibrary) {
            return createBackupTriggerPlan(isInitial, MediaLibrary.getInstance().getTotalMediaSize(), resources);
        } else {
            return createBackupTriggerPlan(isInitial, 0, resources);
        }
    }

}
