package com.altarel.IMP.ui.viewcontroller.purchase;

import com.altarel.IMP.purchase.GooglePlayPurchase;
import com.altarel.IMP.purchase.PurchasePlan;
import com.altarel.RealPlayerCloud.R;

/**
 * The upgrade offered for premium story music.
 */
public class PurchaseMusic extends PurchaseViewController<GooglePlayPurchase> {

    @Override
    protected GooglePlayPurchase getBillingChannel() {
        return GooglePlayPurchase.getInstance();
    }

    @Override
    protected PurchasePlan getPlan() {
        return getBillingChannel().getStoriesBundle();
    }

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.premium_trigger_music);
    }

    @Override
    protected String getMessage() {
        return getResources().getString(R.string.premium_trigger_music_msg);
    }
}
