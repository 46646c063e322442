package com.altarel.IMP.ui.viewcontroller.purchase;

import com.altarel.IMP.purchase.PurchasePlan;
import com.altarel.RealPlayerCloud.R;

/**
 * The upgrade offered when a story is longer than premium allows: unlimited length.
 */
public class PurchaseDurationUnlimited extends GooglePlayPurchaseViewController {

    public PurchaseDurationUnlimited() {
        super(R.string.premium_trigger_duration, R.string.premium_trigger_duration_unlimited_msg);
    }

    @Override
    protected PurchasePlan getPlan() {
        return getBillingChannel().getUnlimitedBundle();
    }
}
