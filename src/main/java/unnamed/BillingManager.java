package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;
import com.altarel.IMP.purchase.GooglePlayPurchase;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;

import java.util.ArrayList;

/**
 * The app's in-app billing helper for the side panel's "Go premium" and the get-more-space dialog:
 * it asks the store's billing service (IInAppBillingService) what the user owns and for the buy
 * screen of the premium subscription. The go-premium offer shows until the store reports the
 * subscription owned.
 */
public class BillingManager implements ServiceConnection {
    /** The request code the store's buy screen answers under (Home hands it to GooglePlayPurchase). */
    public static final int REQUEST_PURCHASE = 1001;

    private final Context context;
    private PurchaseListener listener;
    private IInAppBillingService service;
    private boolean busy;
    private boolean owned;

    public BillingManager(Context context) {
        this.context = context;
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billing.setPackage("com.android.vending");
        context.bindService(billing, this, Context.BIND_AUTO_CREATE);
    }

    public void setListener(PurchaseListener listener) {
        this.listener = listener;
    }

    /** The premium subscription the offer sells. */
    private static String premiumSku() {
        return GooglePlayPurchase.getInstance().getCurrentOffer().resolveProductId();
    }

    /** Asks the store for the owned subscriptions: the offer hides once premium is owned. */
    public void queryPurchases() {
        boolean owned = false;
        try {
            if (service != null) {
                Bundle purchases = service.getPurchases(3, context.getPackageName(), "subs", null);
                ArrayList<String> items = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                owned = purchases.getInt("RESPONSE_CODE") == 0 && items != null && items.contains(premiumSku());
            }
        } catch (Exception e) {
            Logger.warn("RP-Billing", "Owned purchases not read: " + e);
        }
        this.owned = owned;
        if (owned) {
            NotificationCenter.getInstance().postNotification("GooglePlayPurchase.accountUpgraded", this, null);
        }
        if (listener != null) {
            listener.setGoPremiumVisibility(owned ? View.GONE : View.VISIBLE);
        }
    }

    /** Asks the store for the buy screen of the premium subscription and opens it. */
    public void startPurchase(Activity activity) {
        if (busy || activity == null) {
            return;
        }
        try {
            if (service != null) {
                Bundle buy = service.getBuyIntent(3, context.getPackageName(), premiumSku(), "subs", UIUtils.getUserId());
                PendingIntent intent = buy.getInt("RESPONSE_CODE") == 0 ? (PendingIntent) buy.getParcelable("BUY_INTENT") : null;
                if (intent != null) {
                    busy = true;
                    activity.startIntentSenderForResult(intent.getIntentSender(), REQUEST_PURCHASE, new Intent(), 0, 0, 0);
                    return;
                }
                Logger.warn("RP-Billing", "The store offers no purchase: " + buy.getInt("RESPONSE_CODE"));
            } else {
                Logger.warn("RP-Billing", "The store's billing service is not connected");
            }
        } catch (Exception e) {
            Logger.warn("RP-Billing", "Purchase not started: " + e);
        }
        queryPurchases();
    }

    /** The store's buy screen has answered: what is owned now decides the offer. */
    public void onPurchaseResult() {
        busy = false;
        queryPurchases();
    }

    /** Whether the store can sell the upgrade to this account: billing connected and the subscription not owned. */
    public boolean isBusy() {
        return service != null && !owned;
    }

    /** Whether the store's buy screen this helper opened has not answered yet. */
    public boolean isPurchasing() {
        return busy;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = IInAppBillingService.Stub.asInterface(binder);
        queryPurchases();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
