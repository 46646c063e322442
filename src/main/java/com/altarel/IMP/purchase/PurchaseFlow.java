package com.altarel.IMP.purchase;

import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseViewController;

/**
 * A premium upsell started from a feature the account may not use yet: the premium trigger's prompt
 * (trigger types as PremiumTriggerManager has them), then its purchase screen; the result goes to
 * the listener.
 */
public class PurchaseFlow {

    private final int triggerType;
    private final PurchaseViewController.PurchaseFinishListener listener;

    public PurchaseFlow(int triggerType, PurchaseViewController.PurchaseFinishListener listener) {
        this.triggerType = triggerType;
        this.listener = listener;
    }

    public void start() {
        new PremiumTriggerManager(triggerType, new PurchaseViewController.PurchaseListener() {
            @Override
            public void purchaseViewDidFinish(int result) {
                if (listener != null) {
                    listener.purchaseViewDidFinish(result);
                }
            }
        }).show();
    }
}
