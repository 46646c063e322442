/*
 * Offers the stories bundle from the billing channel as the purchase plan, and passes the
 * watermark prompt's title and message to the base controller.
 */
package com.altarel.IMP.ui.viewcontroller.purchase;

import com.altarel.IMP.purchase.PurchasePlan;
import com.altarel.RealPlayerCloud.R;

/**
 * The upgrade offered to remove the watermark from stories.
 */
public class PurchaseWatermark extends GooglePlayPurchaseViewController {

    public PurchaseWatermark() {
        super(R.string.premium_trigger_watermark, R.string.premium_trigger_watermark_msg);
    }

    @Override
    protected PurchasePlan getPlan() {
        return getBillingChannel().getStoriesBundle();
    }
}
