package com.altarel.IMP.ui.viewcontroller.premium;

import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.ui.viewcontroller.UIUtils;

/**
 * Whether premium offers (upsells, offer reminders and offer push messages) may be shown: only to
 * a signed-in account that has not paid, in a build that sells.
 */
public final class PremiumOffers {

    private PremiumOffers() {
    }

    public static boolean canShow() {
        return AppConfiguration.getInstance().isPurchaseEnabled()
                && UIUtils.isUserSignedIn()
                && !UIUtils.isPaidAccount();
    }
}
