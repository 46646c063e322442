/*
 * Sells the channel's subscription offer through a Verizon partner billing channel that this
 * screen owns, using the Verizon duration title.
 */
package com.altarel.IMP.ui.viewcontroller.purchase;

import com.altarel.IMP.purchase.VerizonPartnerBilling;
import com.altarel.IMP.purchase.PurchasePlan;
import com.altarel.RealPlayerCloud.R;

/**
 * The unlimited upgrade billed by Verizon (monthly).
 */
public class PurchaseVerizonUnlimited extends PurchaseViewController<VerizonPartnerBilling> {

    /**
     * Each screen creates its own channel, so nothing is shared with PurchaseVerizonPremium.
     */
    private final VerizonPartnerBilling channel = new VerizonPartnerBilling();

    public PurchaseVerizonUnlimited() {
        super(R.string.premium_trigger_duration_verizon, R.string.premium_trigger_duration_unlimited_msg);
    }

    @Override
    protected VerizonPartnerBilling getBillingChannel() {
        return channel;
    }

    @Override
    protected PurchasePlan getPlan() {
        // Builds a new plan on every call, wrapping the channel's subscription offer under the id
        // verizon.unlimited.
        return new PurchasePlan("verizon.unlimited", getBillingChannel().getSubscriptionOffer(), null);
    }
}
