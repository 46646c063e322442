package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Google Play in-app billing helper (the Play billing service cannot be had
 * here). It answers as billing does for a user who has bought nothing: no purchases, so the
 * go-premium offer shows; a purchase flow started here does not complete, so nothing is bought.
 * Only a test's own call to setPurchased may record a purchase.
 */
public class BillingManager {
    private final Context context;
    private PurchaseListener listener;
    private boolean purchased;

    public BillingManager(Context context) {
        this.context = context;
    }

    public void setListener(PurchaseListener listener) {
        this.listener = listener;
    }

    /** Reports the owned purchases: the offer hides once premium is owned. */
    public void queryPurchases() {
        if (listener != null) {
            listener.setGoPremiumVisibility(purchased ? View.GONE : View.VISIBLE);
        }
    }

    /** The purchase flow: billing is unavailable, so it ends without a purchase. */
    public void startPurchase(Activity activity) {
        queryPurchases();
    }

    public boolean isBusy() {
        return false;
    }

    /** For tests only: records a premium purchase. */
    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }
}
