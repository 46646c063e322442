/*
 * Runs at most one purchase at a time and leaves the store interaction to a subclass.
 * executePurchase first dismisses whatever is presented, then checks sign-in and account state,
 * and calls dispatchPurchase only for a signed-in, unpaid user. dispatchPurchase records the offer
 * and handler as the single in-flight purchase and hands off to startInAppPurchase or
 * startSubscriptionPurchase. The subclass ends the flow with reportResult, which notifies the
 * handler and clears the slot so another purchase can start.
 */
package com.altarel.IMP.purchase;

import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.util.Logger;

public abstract class BillingChannel {

    public interface PurchaseFinishedHandler {
        void onPurchaseFinished(int resultCode);
    }

    protected Offer offer = null;
    protected PurchaseFinishedHandler handler = null;
    protected CloudPurchaseClient purchaseTracker = new CloudPurchaseClient();

    /**
     * Claims the in-flight slot. It fails while an earlier offer is still set, so a second request
     * cannot replace the first one's handler.
     */
    private boolean beginPurchase(Offer offer, PurchaseFinishedHandler handler) {
        if (this.offer != null) {
            return false;
        }
        this.offer = offer;
        this.handler = handler;
        return true;
    }

    public void executePurchase(final Offer offer, final PurchaseFinishedHandler handler) {
        Logger.log("RP-PurchaseFlow", "BillingChannel.executePurchase(); productId: " + offer.resolveProductId());
        UIUtils.dismissPresentation(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int status) {
                // Result code 10 means the account is already paid and 8 means the user is not
                // signed in. Neither case sets the in-flight offer.
                if (UIUtils.isUserSignedIn()) {
                    if (UIUtils.isPaidAccount()) {
                        handler.onPurchaseFinished(10);
                    } else {
                        BillingChannel.this.dispatchPurchase(offer, handler);
                    }
                } else {
                    handler.onPurchaseFinished(8);
                }
            }
        }, 0);
    }

    protected void dispatchPurchase(Offer offer, PurchaseFinishedHandler handler) {
        if (!this.beginPurchase(offer, handler)) {
            Logger.warn("RP-PurchaseFlow", "Discarding purchase request - purchase already in execution");
            handler.onPurchaseFinished(5);
            return;
        }

        // The shown in-app constructors assign this same "inapp" constant, so those offers go to
        // startInAppPurchase and every other kind goes to startSubscriptionPurchase.
        if (this.offer.getKind() == "inapp") {
            startInAppPurchase();
        } else {
            startSubscriptionPurchase();
        }
    }

    public boolean isPurchasing() {
        return offer != null;
    }

    protected abstract void startInAppPurchase();

    protected abstract void startSubscriptionPurchase();

    protected void reportResult(int resultCode) {
        // The slot is cleared below even when no handler is set, so a later purchase is never
        // blocked by this one.
        if (handler != null) {
            Logger.log("RP-PurchaseFlow", "Reporting to handler result: " + resultCode);
            handler.onPurchaseFinished(resultCode);
        }
        clearPurchase();
    }

    protected void clearPurchase() {
        offer = null;
        handler = null;
    }

}
