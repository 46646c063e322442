package com.altarel.IMP.ui.viewcontroller.purchase;

import com.altarel.IMP.purchase.PurchasePlan;
import com.altarel.RealPlayerCloud.R;

/**
 * The upgrade offered when the cloud storage is full: more storage with premium.
 */
public class PurchaseOutOfSpace extends GooglePlayPurchaseViewController {

    public PurchaseOutOfSpace() {
        super(R.string.premium_trigger_out_of_space, R.string.premium_trigger_out_of_space_msg);
    }

    @Override
    protected PurchasePlan getPlan() {
        return getBillingChannel().getCurrentBundle();
    }
}
