package com.altarel.IMP.ui.viewcontroller.purchase;

import com.altarel.IMP.purchase.GooglePlayPurchase;
import com.altarel.IMP.purchase.PurchasePlan;
import com.altarel.RealPlayerCloud.R;

/**
 * The upgrade offered when a story is longer than premium allows: unlimited length.
 */
public class PurchaseDurationUnlimited extends PurchaseViewController<GooglePlayPurchase> {

    @Override
    protected GooglePlayPurchase getBillingChannel() {
        return GooglePlayPurchase.getInstance();
    }

    @Override
    protected PurchasePlan getPlan() {
        return getBillingChannel().getUnlimitedBundle();
    }

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.premium_trigger_duration);
    }

    @Override
    protected String getMessage() {
        return getResources().getString(R.string.premium_trigger_duration_unlimited_msg);
    }
}
