package com.altarel.IMP.ui.action.share;

/**
 * The share targets as bits, and the target names ("share.target.sms"...) they are known by in
 * the share flows.
 */
public final class ShareTargets {
    public static final int CONTACTS = 1;
    public static final int FACEBOOK = 2;
    public static final int TWITTER = 4;
    public static final int LINK = 8;
    public static final int SMS = 16;
    public static final int LINE = 32;
    public static final int KAKAO_TALK = 64;
    public static final int WHATSAPP = 128;
    public static final int PINTEREST = 256;
    public static final int SMS_DIRECT = 512;
    public static final int INSTAGRAM = 1024;

    private ShareTargets() {
    }

    /**
     * The bit of a target name, with or without the "share.target." prefix, in any case; 0 for
     * null or an unknown name.
     */
    public static int fromName(String name) {
        if (name == null) {
            return 0;
        }
        String key = name.toLowerCase();
        if (key.startsWith("share.target.")) {
            key = key.substring("share.target.".length());
        }
        switch (key) {
            case "contacts":
            case "email":
                return CONTACTS;
            case "facebook":
                return FACEBOOK;
            case "twitter":
                return TWITTER;
            case "copylink":
            case "link":
                return LINK;
            case "sms":
            case "message":
                return SMS;
            case "line":
                return LINE;
            case "kakaotalk":
                return KAKAO_TALK;
            case "whatsapp":
                return WHATSAPP;
            case "pinterest":
                return PINTEREST;
            case "smsdirect":
            case "sms_direct":
                return SMS_DIRECT;
            case "instagram":
                return INSTAGRAM;
            default:
                return 0;
        }
    }
}
