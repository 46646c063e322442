package com.altarel.IMP.ui.viewcontroller.purchase;

import android.content.res.Resources;

import com.altarel.IMP.purchase.PremiumTriggerManager;

/**
 * The storage upsell shown before an upload (type 1) or a share (type 2) that needs more cloud
 * storage than the account has: the out-of-space prompt and purchase screen.
 */
public class PurchaseDialog {

    public interface PurchaseListener {
        void onPurchased();

        void onCancelled();
    }

    private final int type;
    private final Resources resources;
    private long requiredBytes;

    public PurchaseDialog(int type, Resources resources) {
        this.type = type;
        this.resources = resources;
    }

    public int getType() {
        return type;
    }

    public long getRequiredBytes() {
        return requiredBytes;
    }

    public void show(long requiredBytes, final PurchaseListener listener) {
        this.requiredBytes = requiredBytes;
        new PremiumTriggerManager(1, new PurchaseViewController.PurchaseListener() {
            @Override
            public void purchaseViewDidFinish(int result) {
                if (listener == null) {
                    return;
                }
                if (result == 0) {
                    listener.onPurchased();
                } else {
                    listener.onCancelled();
                }
            }
        }).show();
    }
}
