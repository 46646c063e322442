package com.altarel.IMP.device.cloud;

import com.altarel.IMP.configuration.AppSettings;

/**
 * When the account's plan is read again from the cloud, and whether an account qualifies for the
 * partner offers.
 */
public final class CloudPlanChecker {

    private static final String KEY_LAST_CHECK = "cloud_plan_last_check";
    /** The plan is read again once a day. */
    private static final long REFRESH_INTERVAL_MS = 24L * 60L * 60L * 1000L;
    /** Feature flag an account carries when it may take the partner offers. */
    private static final long PARTNER_OFFER_FLAG = 1L;
    /** Feature flag an account carries while it has a paid cloud plan. */
    private static final long ACTIVE_PLAN_FLAG = 4L;

    private CloudPlanChecker() {
    }

    /** True once a day; the check itself counts as the refresh. */
    public static synchronized boolean shouldRefresh() {
        long now = System.currentTimeMillis();
        long last = AppSettings.getLong(KEY_LAST_CHECK, 0L);
        if (now - last >= REFRESH_INTERVAL_MS) {
            AppSettings.put(KEY_LAST_CHECK, now);
            return true;
        }
        return false;
    }

    public static synchronized void clear() {
        AppSettings.remove(KEY_LAST_CHECK);
    }

    public static boolean hasActivePlan(long featureFlags) {
        return (featureFlags & ACTIVE_PLAN_FLAG) != 0;
    }

    public static boolean isAccountEligible(long featureFlags) {
        return (featureFlags & PARTNER_OFFER_FLAG) != 0;
    }

    /** An account qualifies while it has room left in its storage. */
    public static boolean isUserEligible(long storageUsed) {
        return storageUsed < ExternalLinkRequest.getStorageLimit();
    }
}
