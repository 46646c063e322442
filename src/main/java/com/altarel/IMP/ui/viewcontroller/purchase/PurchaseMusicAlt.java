package com.altarel.IMP.ui.viewcontroller.purchase;

import com.altarel.IMP.purchase.PurchasePlan;
import com.altarel.RealPlayerCloud.R;

/**
 * The upgrade offered for premium story music, with the storage plans.
 */
public class PurchaseMusicAlt extends GooglePlayPurchaseViewController {

    public PurchaseMusicAlt() {
        super(R.string.premium_trigger_music, R.string.premium_trigger_music_msg);
    }

    @Override
    protected PurchasePlan getPlan() {
        return getBillingChannel().getCurrentBundle();
    }
}
