package com.altarel.IMP.ui.viewcontroller.purchase;

import android.content.res.Resources;

import com.altarel.IMP.purchase.PremiumTriggerManager;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.viewcontroller.ViewController;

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
    private PremiumTriggerManager trigger;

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
        trigger = new PremiumTriggerManager(1, new PurchaseViewController.PurchaseListener() {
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
        });
        trigger.show();
    }

    /** Closes the purchase screen after a purchase, once the flow has gone on. */
    public void finish() {
        close(ViewController.RESULT_OK);
    }

    /** Closes the purchase screen without a purchase. */
    public void cancel() {
        close(ViewController.RESULT_CANCEL);
    }

    /**
     * Runs after the listener call that asked for it has returned, so a screen that closes itself
     * on its result is not closed twice.
     */
    private void close(final int result) {
        final PremiumTriggerManager shown = trigger;
        trigger = null;
        if (shown == null) {
            return;
        }
        App.getInstance().post(new Runnable() {
            @Override
            public void run() {
                PurchaseViewController screen = shown.getPurchaseController();
                if (screen.isShownModally() && screen.isAdded()) {
                    screen.dismiss(result);
                }
            }
        });
    }
}
