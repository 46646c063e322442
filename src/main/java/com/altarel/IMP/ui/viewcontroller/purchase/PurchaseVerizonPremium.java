/*
 * Sells the channel's story offer through a Verizon partner billing channel that this screen owns,
 * using the Verizon effects title.
 */
package com.altarel.IMP.ui.viewcontroller.purchase;

import com.altarel.IMP.purchase.VerizonPartnerBilling;
import com.altarel.IMP.purchase.PurchasePlan;
import com.altarel.RealPlayerCloud.R;

/**
 * The premium story upgrade billed by Verizon (one-time).
 */
public class PurchaseVerizonPremium extends PurchaseViewController<VerizonPartnerBilling> {

    /**
     * Each screen creates its own channel instead of sharing a single instance the way the Google
     * Play screens do.
     */
    private final VerizonPartnerBilling channel = new VerizonPartnerBilling();

    public PurchaseVerizonPremium() {
        super(R.string.premium_trigger_effects_verizon, R.string.premium_trigger_effects_msg);
    }

    @Override
    protected VerizonPartnerBilling getBillingChannel() {
        return channel;
    }

    @Override
    protected PurchasePlan getPlan() {
        // Builds a new plan on every call, wrapping the channel's story offer under the id
        // verizon.premium.
        return new PurchasePlan("verizon.premium", getBillingChannel().getStoryOffer(), null);
    }
}
