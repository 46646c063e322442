package com.altarel.IMP.suggestedstories;

import com.altarel.IMP.configuration.AppSettings;

/**
 * The event that starts the preview story promotion: the time it happened, kept in the settings.
 */
public final class PromotionTrigger {

    private PromotionTrigger() {
    }

    /** Time of the trigger in milliseconds, or -1 while it has not happened. */
    public static long getTriggerTime() {
        return AppSettings.getLong("preview.story.promotion.trigger.time", -1L);
    }
}
