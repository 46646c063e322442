/*
 * Fixes the billing channel for its subclasses to the shared GooglePlayPurchase instance. Each
 * subclass passes its title and message strings and picks which plan to show.
 */
package com.altarel.IMP.ui.viewcontroller.purchase;

import com.altarel.IMP.purchase.GooglePlayPurchase;

/**
 * A purchase screen whose offers Google Play sells.
 */
public abstract class GooglePlayPurchaseViewController extends PurchaseViewController<GooglePlayPurchase> {

    protected GooglePlayPurchaseViewController(int titleId, int messageId) {
        super(titleId, messageId);
    }

    @Override
    protected GooglePlayPurchase getBillingChannel() {
        // The instance is fetched on every call rather than stored in a field.
        return GooglePlayPurchase.getInstance();
    }
}
