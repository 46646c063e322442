/*
 * Sells the current bundle through Google Play, using the Chromecast title and message strings.
 */
package com.altarel.IMP.ui.viewcontroller.purchase;

import com.altarel.IMP.purchase.PurchasePlan;
import com.altarel.RealPlayerCloud.R;

/**
 * The upgrade offered to play to a Chromecast.
 */
public class PurchaseChromecast extends GooglePlayPurchaseViewController {

    public PurchaseChromecast() {
        super(R.string.premium_trigger_chromecast, R.string.premium_trigger_chromecast_msg);
    }

    @Override
    protected PurchasePlan getPlan() {
        // This is the same current bundle that the out-of-space, premium-duration and alternate
        // music screens offer.
        return getBillingChannel().getCurrentBundle();
    }
}
