package com.altarel.IMP.ui.action.share;

/**
 * The share targets as bits, by the target names the share flows use ("share.target.sms"...).
 */
public final class ShareTargets {
    private ShareTargets() {
    }

    /** The target bit of a name; the mapping is ShareParticipantsAction.shareTargetForName. */
    public static int fromName(String name) {
        return ShareParticipantsAction.shareTargetForName(name);
    }
}
