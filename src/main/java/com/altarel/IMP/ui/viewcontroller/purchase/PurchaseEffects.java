/*
 * Sells the stories bundle through Google Play, using the effects title and message strings.
 */
package com.altarel.IMP.ui.viewcontroller.purchase;

import com.altarel.IMP.purchase.PurchasePlan;
import com.altarel.RealPlayerCloud.R;

/**
 * The upgrade offered for premium story effects.
 */
public class PurchaseEffects extends GooglePlayPurchaseViewController {

    public PurchaseEffects() {
        super(R.string.premium_trigger_effects, R.string.premium_trigger_effects_msg);
    }

    @Override
    protected PurchasePlan getPlan() {
        // The effects screen and PurchaseMusic both sell this stories bundle.
        return getBillingChannel().getStoriesBundle();
    }
}
