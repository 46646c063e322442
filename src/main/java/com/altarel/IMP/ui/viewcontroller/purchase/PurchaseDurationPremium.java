package com.altarel.IMP.ui.viewcontroller.purchase;

import com.altarel.IMP.purchase.PurchasePlan;
import com.altarel.RealPlayerCloud.R;

/**
 * The upgrade offered when a story is longer than a free one may be: premium length.
 */
public class PurchaseDurationPremium extends GooglePlayPurchaseViewController {

    public PurchaseDurationPremium() {
        super(R.string.premium_trigger_duration, R.string.premium_trigger_duration_premium_msg_2);
    }

    @Override
    protected PurchasePlan getPlan() {
        return getBillingChannel().getCurrentBundle();
    }

    @Override
    protected String getMessage() {
        return getResources().getString(R.string.premium_trigger_duration_premium_msg_2, com.altarel.IMP.realtimes.Theme.getPremiumDurationLimit() / 1000);
    }
}
