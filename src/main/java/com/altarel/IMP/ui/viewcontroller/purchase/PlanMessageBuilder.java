/*
 * Collects the parts of a choose-plan prompt through setters. Each setter overwrites its field,
 * and a later call replaces an earlier one, while tracking attributes build up in a map instead.
 */
package com.altarel.IMP.ui.viewcontroller.purchase;

import java.util.HashMap;
import java.util.Map;

/**
 * The texts, flags and tracking attributes of one choose-plan prompt, as
 * RealCloudChoosePlanViewControllerFactory fills them in for a trigger.
 */
public class PlanMessageBuilder {
    private String message;
    /**
     * A bit set, so the bits combine with OR. For example, a tablet with the unlimited tier gives
     * 1 | 4 = 5, and 0 means no flag is set.
     */
    private int flags;
    private String titleText;
    private String subtitleText;
    private String detailText;
    private String noteText;
    private String buttonText;
    private String declineText;
    private String declineWarningText;
    /**
     * Each key holds one value, so putting the same key again replaces the earlier value. A
     * HashMap keeps no insertion order.
     */
    private final Map<String, String> trackingAttributes = new HashMap<String, String>();

    public void setMessage(String message) {
        this.message = message;
    }

    /** Bit 1 tablet, bit 2 a 1GB/25GB tier, bit 4 the unlimited tier. */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setSubtitleText(String subtitleText) {
        this.subtitleText = subtitleText;
    }

    public void setDetailText(String detailText) {
        this.detailText = detailText;
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public void setDeclineText(String declineText) {
        this.declineText = declineText;
    }

    public void setDeclineWarningText(String declineWarningText) {
        this.declineWarningText = declineWarningText;
    }

    public void putTrackingAttribute(String key, String value) {
        trackingAttributes.put(key, value);
    }
}
