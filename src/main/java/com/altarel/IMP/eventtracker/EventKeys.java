/*
 * Names the upsell texts an experiment may override. Each value is a key for EventStrings, which
 * looks it up in the settings under the prefix event_string_. So CLOUD_TITLE is read from the
 * setting event_string_cloud_title, and the app's own string is used when that setting is absent.
 */
package com.altarel.IMP.eventtracker;

/**
 * Keys of the upsell texts that an experiment may set (see EventStrings).
 */
public final class EventKeys {
    /**
     * The class holds only constants; the private constructor keeps it from being instantiated.
     */
    private EventKeys() {}

    /**
     * Each value is its constant's name in lower case. Changing a value makes texts already stored
     * under the old key unreachable, since lookups and stores use the value, not the constant's
     * name.
     */
    public static final String ALBUM_TRIGGER_1GB_MESSAGE = "album_trigger_1gb_message";
    public static final String ALBUM_TRIGGER_25GB_MESSAGE = "album_trigger_25gb_message";
    public static final String BACKUP_TRIGGER_1GB_MESSAGE = "backup_trigger_1gb_message";
    public static final String BACKUP_TRIGGER_25GB_MESSAGE = "backup_trigger_25gb_message";
    public static final String CANCEL_BUTTON = "cancel_button";
    public static final String CLOUD_25GB_DECLINE = "cloud_25gb_decline";
    public static final String CLOUD_25GB_DECLINE_WARNING = "cloud_25gb_decline_warning";
    public static final String CLOUD_BUTTON = "cloud_button";
    public static final String CLOUD_DETAIL = "cloud_detail";
    public static final String CLOUD_NOTE = "cloud_note";
    public static final String CLOUD_SUBTITLE = "cloud_subtitle";
    public static final String CLOUD_TITLE = "cloud_title";
    public static final String CLOUD_UPLOAD_TRIGGER_25GB_MESSAGE = "cloud_upload_trigger_25gb_message";
    public static final String INITIAL_BACKUP_TRIGGER_25GB_MESSAGE = "initial_backup_trigger_25gb_message";
    public static final String OUT_OF_SPACE_25GB_MESSAGE = "out_of_space_25gb_message";
    public static final String OUT_OF_SPACE_ALBUMS_MESSAGE = "out_of_space_albums_message";
    public static final String OUT_OF_SPACE_ALBUMS_TITLE = "out_of_space_albums_title";
    /**
     * The PLAN_1GB_ and PLAN_25GB_ groups hold the same seven parts (button, decline, decline
     * warning, detail, note, subtitle, title). The CLOUD_ group has five of them, and its decline
     * texts are the CLOUD_25GB_ pair above.
     */
    public static final String PLAN_1GB_BUTTON = "plan_1gb_button";
    public static final String PLAN_1GB_DECLINE = "plan_1gb_decline";
    public static final String PLAN_1GB_DECLINE_WARNING = "plan_1gb_decline_warning";
    public static final String PLAN_1GB_DETAIL = "plan_1gb_detail";
    public static final String PLAN_1GB_NOTE = "plan_1gb_note";
    public static final String PLAN_1GB_SUBTITLE = "plan_1gb_subtitle";
    public static final String PLAN_1GB_TITLE = "plan_1gb_title";
    public static final String PLAN_25GB_BUTTON = "plan_25gb_button";
    public static final String PLAN_25GB_DECLINE = "plan_25gb_decline";
    public static final String PLAN_25GB_DECLINE_WARNING = "plan_25gb_decline_warning";
    public static final String PLAN_25GB_DETAIL = "plan_25gb_detail";
    public static final String PLAN_25GB_NOTE = "plan_25gb_note";
    public static final String PLAN_25GB_SUBTITLE = "plan_25gb_subtitle";
    public static final String PLAN_25GB_TITLE = "plan_25gb_title";
    public static final String RECOMMENDED_PLAN_1GB_MESSAGE = "recommended_plan_1gb_message";
    public static final String RECOMMENDED_PLAN_25GB_MESSAGE = "recommended_plan_25gb_message";
    public static final String UPGRADE_BUTTON = "upgrade_button";
    public static final String UPLOAD_TRIGGER_1GB_MESSAGE = "upload_trigger_1gb_message";
    public static final String UPLOAD_TRIGGER_25GB_MESSAGE = "upload_trigger_25gb_message";
}
