/*
 * Sells one-time products and subscriptions through the Play Store in-app billing service and
 * records each purchase with a cloud purchase tracker. A lazily created singleton builds a fixed
 * catalog of offers keyed by product id and binds to the billing service. When the service
 * connects, and again on the sign-in notification, it matches store-owned subscriptions against
 * cloud entitlements and loads store prices on background threads. A purchase starts in
 * startInAppPurchase or startSubscriptionPurchase, which check ownership off the main thread, then
 * open the store dialog through the activity given to setActivity. The activity's result must be
 * passed to handleActivityResult, which provisions the purchase asynchronously and reports the
 * outcome.
 */
package com.altarel.IMP.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.eventtracker.EventTrackerConstants;
import com.altarel.IMP.purchase.Offer.BillingRecurrence;
import com.altarel.IMP.purchase.Offer.CloudStorage;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class GooglePlayPurchase extends BillingChannel implements ServiceConnection, NotificationListener {
    /**
     * Created by the first getInstance call and reused afterwards, so the catalog and service
     * binding exist once per process.
     */
    private static GooglePlayPurchase instance;
    private Offer annualTrialOffer;
    private Offer nocloudMonthlyTrialOffer;
    private Offer premiumMonthlyOffer;
    private Offer premiumAnnualOffer;
    private Offer unlimitedMonthlyOffer;
    private Offer unlimitedAnnualOffer;
    private Offer singleUseOffer;
    /**
     * Every offer the store is queried about, keyed by resolveProductId. loadPriceDescriptions
     * writes store prices into these entries, checkUnfulfilledSubscriptions keeps only purchases
     * whose product id is a key here, and parseSubscriptionPurchase looks up recurrence and price
     * here.
     */
    private Map<String, Offer> offersBySku;
    private PurchasePlan premiumBundle;
    private PurchasePlan unlimitedBundle;
    private PurchasePlan storiesBundle;
    /**
     * Plans that getCurrentBundle can return for the tracked current-plan key. unlimitedBundle and
     * storiesBundle are held only in their own fields and are not entries here.
     */
    private Map<String, PurchasePlan> bundlesByKey;
    private Offer verizonOffer;
    private Offer storiesMonthlyOffer;
    private Offer storiesAnnualOffer;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; every store call goes
     * through it, and null is what isBillingUnavailable reports.
     */
    private IInAppBillingService billingService;
    /**
     * Held weakly so the singleton does not keep a finished activity alive. setActivity must run
     * before launchPurchaseDialog dereferences it; a collected activity means the dialog is
     * silently not shown.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Time of the last reconciliation that was allowed to run; starts at 0, so the first
     * shouldThrottle call always passes. Read and written only under timeLock.
     */
    private long lastCheckTime = 0L;
    private final Object timeLock = new Object();
    /**
     * Becomes true only after both price queries and all parsing finish without an exception, so a
     * failed load is tried again the next time the service connects. Guarded by priceLock.
     */
    private boolean pricesLoaded = false;
    private final Object priceLock = new Object();

    /**
     * The tracker and both maps must exist before initOffers fills them, and binding comes last so
     * the catalog is ready when the connection callback queries prices and purchases.
     */
    private GooglePlayPurchase() {
        this.purchaseTracker = new CloudPurchaseClient();
        this.offersBySku = new HashMap(12);
        this.bundlesByKey = new HashMap(4);
        this.initOffers();
        NotificationCenter.getInstance().addObserver(this, "cloud.user.did.sign.in");
        // Connects to the store's billing service; onServiceConnected receives it.
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billing.setPackage("com.android.vending");
        App.getInstance().bindService(billing, this, android.content.Context.BIND_AUTO_CREATE);
    }

    /**
     * The first call also registers the sign-in observer and starts the service binding as side
     * effects of the constructor.
     */
    public static GooglePlayPurchase getInstance() {
        if (instance == null) {
            instance = new GooglePlayPurchase();
        }

        return instance;
    }

    /**
     * Builds the hard-coded catalog. The price strings given here are only defaults;
     * loadPriceDescriptions later passes the store's price string for each mapped product to
     * setToken.
     */
    private void initOffers() {
        this.annualTrialOffer = new Offer("rpc.prem.googleplay.annual.trial7", "$39.99", 39.99, CloudStorage.GB_25, BillingRecurrence.YEARLY, "googleplay");
        this.nocloudMonthlyTrialOffer = new Offer("rpc.prem.nocloud.googleplay.monthly.trial7", "$2.99", 2.99, CloudStorage.GB_1, BillingRecurrence.MONTHLY, "googleplay");
        this.premiumMonthlyOffer = new Offer("rpc.prem.googleplay.monthly.3.99", "$3.99", 3.99, CloudStorage.GB_25, BillingRecurrence.MONTHLY, "googleplay");
        this.premiumAnnualOffer = new Offer("rpc.prem.googleplay.annual.39.99", "$39.99", 39.99, CloudStorage.GB_25, BillingRecurrence.YEARLY, "googleplay", 16);
        this.unlimitedMonthlyOffer = new Offer("rpc.unlim.googleplay.monthly.9.99", "$9.99", 9.99, CloudStorage.UNLIMITED, BillingRecurrence.MONTHLY, "googleplay");
        this.unlimitedAnnualOffer = new Offer("rpc.unlim.googleplay.annual.99.99", "$99.99", 99.99, CloudStorage.UNLIMITED, BillingRecurrence.YEARLY, "googleplay", 16);
        this.storiesMonthlyOffer = new Offer("rtstories.premium.googleplay.monthly.2.99", "$2.99", 2.99, CloudStorage.GB_1, BillingRecurrence.MONTHLY, "googleplay");
        this.storiesAnnualOffer = new Offer("rtstories.premium.googleplay.annual.29.99", "$29.99", 29.99, CloudStorage.GB_1, BillingRecurrence.YEARLY, "googleplay", 16);
        this.singleUseOffer = new Offer("rtstories.prem.googleplay.single.0.99", "$0.99", 0.99, "googleplay");
        // Keys come from resolveProductId, the same id later compared with productId values in
        // store and cloud data, so the two must agree for lookups to succeed.
        this.offersBySku.put(this.premiumMonthlyOffer.resolveProductId(), this.premiumMonthlyOffer);
        this.offersBySku.put(this.premiumAnnualOffer.resolveProductId(), this.premiumAnnualOffer);
        this.offersBySku.put(this.annualTrialOffer.resolveProductId(), this.annualTrialOffer);
        this.offersBySku.put(this.nocloudMonthlyTrialOffer.resolveProductId(), this.nocloudMonthlyTrialOffer);
        this.offersBySku.put(this.unlimitedMonthlyOffer.resolveProductId(), this.unlimitedMonthlyOffer);
        this.offersBySku.put(this.unlimitedAnnualOffer.resolveProductId(), this.unlimitedAnnualOffer);
        this.offersBySku.put(this.singleUseOffer.resolveProductId(), this.singleUseOffer);
        this.offersBySku.put(this.storiesMonthlyOffer.resolveProductId(), this.storiesMonthlyOffer);
        this.offersBySku.put(this.storiesAnnualOffer.resolveProductId(), this.storiesAnnualOffer);
        // Pairs the premium monthly and annual offers; getCurrentBundle falls back to this plan
        // when the tracked key matches nothing.
        this.premiumBundle = new PurchasePlan("rpc.prem.googleplay.m3.99.y39.99", this.premiumMonthlyOffer, this.premiumAnnualOffer);
        this.bundlesByKey.put(this.premiumBundle.getId(), this.premiumBundle);
        Offer sub25 = new Offer("rpc.25gb.monthly.2.99", "$2.99", 2.99, CloudStorage.GB_25, BillingRecurrence.MONTHLY, "googleplay");
        Offer sub50a = new Offer("rpc.50gb.monthly.2.99", "$2.99", 2.99, CloudStorage.GB_50, BillingRecurrence.MONTHLY, "googleplay");
        Offer sub50b = new Offer("rpc.50gb.monthly.3.99", "$3.99", 3.99, CloudStorage.GB_50, BillingRecurrence.MONTHLY, "googleplay");
        Offer sub50c = new Offer("rpc.50gb.monthly.4.99", "$4.99", 4.99, CloudStorage.GB_50, BillingRecurrence.MONTHLY, "googleplay");
        // Single-offer plans whose annual slot is null. Their offers are not added to offersBySku,
        // so no store price is loaded for them and unfulfilled-subscription checks skip their
        // purchases.
        PurchasePlan sub25bundle = new PurchasePlan(sub25.resolveProductId(), sub25, (Offer)null);
        PurchasePlan sub50abundle = new PurchasePlan(sub50a.resolveProductId(), sub50a, (Offer)null);
        PurchasePlan sub50bbundle = new PurchasePlan(sub50b.resolveProductId(), sub50b, (Offer)null);
        PurchasePlan sub50bundle = new PurchasePlan(sub50c.resolveProductId(), sub50c, (Offer)null);
        this.bundlesByKey.put(sub25bundle.getId(), sub25bundle);
        this.bundlesByKey.put(sub50abundle.getId(), sub50abundle);
        this.bundlesByKey.put(sub50bbundle.getId(), sub50bbundle);
        this.bundlesByKey.put(sub50bundle.getId(), sub50bundle);
        // Neither plan is put in bundlesByKey, so getCurrentBundle can never return them; they are
        // reached only through getUnlimitedBundle and getStoriesBundle.
        this.unlimitedBundle = new PurchasePlan("rpc.unlim.googleplay.m9.99.y99.99", this.unlimitedMonthlyOffer, this.unlimitedAnnualOffer);
        this.storiesBundle = new PurchasePlan("rtstories.premium.m2.99.y29.99", this.storiesMonthlyOffer, this.storiesAnnualOffer);
        // These offers are registered in offersBySku only, so they get store prices and are
        // recognised in purchase data, but belong to no plan.
        Offer monthly04 = new Offer("rpc.prem.googleplay.monthly.4.99", "$4.99", 4.99, CloudStorage.GB_25, BillingRecurrence.MONTHLY, "googleplay");
        Offer annual04 = new Offer("rpc.prem.googleplay.annual.49.99", "$49.99", 49.99, CloudStorage.GB_25, BillingRecurrence.YEARLY, "googleplay", 16);
        Offer ten04 = new Offer("rpc.10gb.monthly.1.99", "$1.99", 1.99, CloudStorage.GB_10, BillingRecurrence.MONTHLY, "googleplay");
        Offer twenty504 = new Offer("rpc.25gb.monthly.4.99", "$4.99", 4.99, CloudStorage.GB_25, BillingRecurrence.MONTHLY, "googleplay");
        Offer threesixtyfive04 = new Offer("rpc.365gb.monthly.4.99", "$4.99", 4.99, CloudStorage.GB_365, BillingRecurrence.MONTHLY, "googleplay");
        Offer threesixtyfiveAnnual = new Offer("rpc.365gb.annual.49.99", "$49.99", 49.99, CloudStorage.GB_365, BillingRecurrence.YEARLY, "googleplay");
        this.offersBySku.put(monthly04.resolveProductId(), monthly04);
        this.offersBySku.put(annual04.resolveProductId(), annual04);
        this.offersBySku.put(ten04.resolveProductId(), ten04);
        this.offersBySku.put(twenty504.resolveProductId(), twenty504);
        this.offersBySku.put(threesixtyfive04.resolveProductId(), threesixtyfive04);
        this.offersBySku.put(threesixtyfiveAnnual.resolveProductId(), threesixtyfiveAnnual);
        // Stored only in its field and not in offersBySku, so it gets no store price and
        // parseSubscriptionPurchase cannot resolve its product id.
        this.verizonOffer = new Offer("rtstories.unlim.googleplay.monthly.1.99", "$1.99", 1.99, CloudStorage.NONE, BillingRecurrence.MONTHLY, "googleplay", "verizon");
    }

    /**
     * Decides whether the inherited offer may be bought. For subscription offers it asks the cloud
     * tracker which product ids are available and requires the offer's id among them; any other
     * kind is allowed. A RequestFailedException counts as not allowed.
     */
    private boolean hasActiveSubscription() {
        if (this.offer.getKind() == "subs") {
            Collection entitledSkus;
            try {
                if (this.offer.getExtra() == null) {
                    entitledSkus = this.purchaseTracker.getAvailableProductIds();
                } else {
                    // Offers with an extra value ask the tracker for ids scoped to that extra and
                    // the offer's product id instead of the general list.
                    entitledSkus = this.purchaseTracker.getAvailableProductIds(this.offer.getExtra(), this.offer.getProductId());
                }
            } catch (RequestFailedException e) {
                return false;
            }

            return entitledSkus.contains(this.offer.resolveProductId());
        } else {
            return true;
        }
    }

    /**
     * Runs on a new thread so the blocking store queries stay off the caller's thread. The store
     * lookup takes one item type per call, so the catalog is split into inapp and subs lists, each
     * queried separately, and the JSON detail strings from both are merged. Each detail whose
     * productId is in the catalog has its price string applied through setToken. Any exception,
     * such as a null service or malformed JSON, is logged and leaves pricesLoaded false.
     */
    private void loadPriceDescriptions() {
        (new Thread(new Runnable() {
            public void run() {
                // Holding priceLock for the whole load makes overlapping calls wait, and the later
                // one then returns at the pricesLoaded check without querying again.
                synchronized(GooglePlayPurchase.this.priceLock) {
                    try {
                        if (GooglePlayPurchase.this.pricesLoaded) {
                            return;
                        }

                        List<String> inAppskus = new ArrayList();
                        List<String> subSkus = new ArrayList();
                        Iterator offerIterator = GooglePlayPurchase.this.offersBySku.values().iterator();

                        while(offerIterator.hasNext()) {
                            Offer item = (Offer)offerIterator.next();
                            // Only kind "inapp" goes to the in-app list; every other kind is
                            // queried as a subscription.
                            if (item.getKind() == "inapp") {
                                inAppskus.add(item.resolveProductId());
                            } else {
                                subSkus.add(item.resolveProductId());
                            }
                        }

                        List<String> detailsList = new ArrayList();
                        Bundle inAppQuery = new Bundle();
                        inAppQuery.putStringArrayList("ITEM_ID_LIST", (ArrayList)inAppskus);
                        Bundle skuDetails = GooglePlayPurchase.this.billingService.getSkuDetails(3, App.getInstance().getPackageName(), "inapp", inAppQuery);
                        // A non-zero response skips that item type without an exception. For
                        // example, if the inapp query fails but the subs query succeeds,
                        // subscription prices are applied and pricesLoaded still becomes true, so
                        // in-app prices are not requested again.
                        if (skuDetails.getInt("RESPONSE_CODE") == 0) {
                            ArrayList<String> inAppDetails = skuDetails.getStringArrayList("DETAILS_LIST");
                            detailsList.addAll(inAppDetails);
                        }

                        Bundle subsQuery = new Bundle();
                        subsQuery.putStringArrayList("ITEM_ID_LIST", (ArrayList)subSkus);
                        skuDetails = GooglePlayPurchase.this.billingService.getSkuDetails(3, App.getInstance().getPackageName(), "subs", subsQuery);
                        if (skuDetails.getInt("RESPONSE_CODE") == 0) {
                            ArrayList<String> subsDetails = skuDetails.getStringArrayList("DETAILS_LIST");
                            detailsList.addAll(subsDetails);
                        }

                        Iterator detailsIterator = detailsList.iterator();

                        while(detailsIterator.hasNext()) {
                            String sku = (String)detailsIterator.next();
                            JSONObject details = new JSONObject(sku);
                            String productId = details.getString("productId");
                            String description = details.getString("price");
                            // Products the store returns that are missing from the catalog are
                            // ignored.
                            if (GooglePlayPurchase.this.offersBySku.containsKey(productId)) {
                                Offer offer = (Offer)GooglePlayPurchase.this.offersBySku.get(productId);
                                offer.setToken(description);
                            }
                        }

                        GooglePlayPurchase.this.pricesLoaded = true;
                    } catch (Exception e) {
                        Logger.log("RP-PurchaseFlow", "Unable to obtain price description", e);
                    }

                }
            }
        })).start();
    }

    /**
     * Looks through the store's owned in-app purchases for the expected offer and returns its
     * purchase token. No continuation token is passed or followed, so only the list returned by
     * this single call is searched. Returns null when the item is not owned, the response code is
     * non-zero, or any exception occurs.
     */
    protected String getOwnedItemToken(Offer expectedOffer) {
        try {
            Bundle purchases = this.billingService.getPurchases(3, App.getInstance().getPackageName(), "inapp", (String)null);
            int responseCode = purchases.getInt("RESPONSE_CODE");
            if (responseCode == 0) {
                ArrayList ownedSkus = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                for(int i = 0; i < ownedSkus.size(); ++i) {
                    String sku = (String)ownedSkus.get(i);
                    // extractProductId yields null for unreadable entries, and equals(null) is
                    // false, so those entries are skipped rather than matched.
                    String productId = this.extractProductId(sku);
                    if (expectedOffer.resolveProductId().equals(productId)) {
                        String token = this.extractPurchaseToken(sku);
                        return token;
                    }
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Response code 0 is the only success; any other code, or an exception from the service,
     * returns false after logging.
     */
    protected boolean consumeOneTimePurchase(String ownedItem) {
        try {
            int result = this.billingService.consumePurchase(3, App.getInstance().getPackageName(), ownedItem);
            switch(result) {
                case 0:
                    Logger.log("RP-PurchaseFlow", "One time purchase consumed");
                    return true;
                default:
                    Logger.error("RP-PurchaseFlow", "Failed to consume purchase - result: " + result);
                    return false;
            }
        } catch (Exception e) {
            Logger.log("RP-PurchaseFlow", "Failed to consume purchase", e);
            return false;
        }
    }

    @Override
    protected void startInAppPurchase() {
        Logger.log("RP-PurchaseFlow", "Executing one time purchase");
        (new AsyncTask<Void, Void, Integer>() {
            protected Integer doInBackground(Void... voids) {
                try {
                    String token = GooglePlayPurchase.this.getOwnedItemToken(GooglePlayPurchase.this.offer);
                    if (token == null) {
                        return 0;
                    } else {
                        boolean consumeResult = GooglePlayPurchase.this.consumeOneTimePurchase(token);
                        return consumeResult ? 1 : 2;
                    }
                } catch (Exception e) {
                    Logger.log("RP-PurchaseFlow", "Error while retrieving owned items", e);
                    return 2;
                }
            }

            // onPostExecute runs on the main thread, so launchPurchaseDialog and reportResult are
            // called from there.
            protected void onPostExecute(Integer res) {
                super.onPostExecute(res);
                if (res == 0) {
                    GooglePlayPurchase.this.launchPurchaseDialog();
                } else if (res == 1) {
                    GooglePlayPurchase.this.reportResult(0);
                } else if (res == 2) {
                    GooglePlayPurchase.this.reportResult(2);
                } else {
                    GooglePlayPurchase.this.reportResult(1);
                }

            }
        }).execute(new Void[0]);
    }

    @Override
    protected void startSubscriptionPurchase() {
        Logger.log("RP-PurchaseFlow", "Executing subscription purchase");
        (new AsyncTask<Void, Void, Integer>() {
            protected Integer doInBackground(Void... voids) {
                try {
                    boolean available = GooglePlayPurchase.this.hasActiveSubscription();
                    return available?0:1;
                } catch (Exception e) {
                    return 2;
                }
            }

            protected void onPostExecute(Integer res) {
                super.onPostExecute(res);
                if (res == 0) {
                    GooglePlayPurchase.this.launchPurchaseDialog();
                } else if (res == 1) {
                    GooglePlayPurchase.this.reportResult(4);
                } else if (res == 2) {
                    GooglePlayPurchase.this.reportResult(2);
                } else {
                    GooglePlayPurchase.this.reportResult(1);
                }

            }
        }).execute(new Void[0]);
    }

    /**
     * After a successful store purchase, reads the INAPP_PURCHASE_DATA JSON from the result
     * intent, parses it and adds the plan to the cloud for the signed-in user. On success it
     * refreshes the cloud device's media so the account state reflects the new plan, and reports
     * 0. Missing data, a parse failure or a failed add report 3.
     */
    private void provisionSubscription(Intent data) {
        Logger.log("RP-PurchaseFlow", "Provisioning subscription purchase");
        (new AsyncTask<Intent, Void, Integer>() {
            protected Integer doInBackground(Intent... params) {
                Intent result = params[0];
                String data = result.getStringExtra("INAPP_PURCHASE_DATA");
                if (data == null) {
                    return Integer.valueOf(1);
                } else {
                    SubscriptionPurchase plan = GooglePlayPurchase.this.parseSubscriptionPurchase(data);
                    if (plan == null) {
                        return Integer.valueOf(1);
                    } else {
                        String userId = UIUtils.getUserId();
                        boolean addSuccess = GooglePlayPurchase.this.addSubscriptionPlan(plan, userId);
                        if (addSuccess) {
                            Logger.log("RP-PurchaseFlow", "Account status before refresh: " + UIUtils.getAccountStatus());

                            long startTime = System.currentTimeMillis();
                            ((CloudDevice)DeviceManager.getInstance().getDevice(8)).refreshMedia();
                            Logger.log("RP-PurchaseFlow", "Account status after refresh: " + UIUtils.getAccountStatus());
                            Logger.log("RP-PurchaseFlow", "Account refresh done in " + (System.currentTimeMillis() - startTime) + " ms");
                            return Integer.valueOf(0);
                        } else {
                            return Integer.valueOf(1);
                        }
                    }
                }
            }

            protected void onPostExecute(Integer res) {
                super.onPostExecute(res);
                if (res.intValue() == 0) {
                    GooglePlayPurchase.this.reportResult(0);
                } else {
                    GooglePlayPurchase.this.reportResult(3);
                }

            }
        }).execute(new Intent[]{data});
    }

    // Returns true when the previous check ran less than 10 seconds ago.
    private boolean shouldThrottle(long appTime) {
        long now = System.currentTimeMillis();
        synchronized(this.timeLock) {
            // The gap must be strictly greater than 10000 ms. With a pass at t=0, a call at t=4000
            // is throttled, one at exactly t=10000 is still throttled, and one at t=10001 passes
            // and moves lastCheckTime to 10001. The clock is read before taking the lock, so only
            // the caller that sees a long enough gap inside the lock updates the timestamp.
            if (now - this.lastCheckTime > 10000L) {
                this.lastCheckTime = now;
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * An empty list returns before any cloud request. Otherwise entitlements are fetched once, and
     * each plan whose product id is not entitled is passed to addSubscriptionPlan, whose own
     * result is ignored. If fetching entitlements fails, the empty fallback makes every plan an
     * add attempt.
     */
    private void addUnfulfilledSubscriptions(List<SubscriptionPurchase> plans, String userId) {
        if (plans.size() == 0) {
            return;
        }
        Collection entitlements = this.getEntitlements(userId);
        for (SubscriptionPurchase plan : plans) {
            if (!entitlements.contains(plan.getProductId())) {
                Logger.log("RP-PurchaseFlow", "Unfulfilled subscription purchase found, attempting to add plan");
                this.addSubscriptionPlan(plan, userId);
            }
        }
    }

    /**
     * Allows one retry, so at most two requests reach the tracker.
     */
    private Collection<String> getEntitlements(String userId) {
        return this.fetchEntitlements(userId, 1);
    }

    /**
     * Retries by recursion on RequestFailedException, one attempt per remaining retry. After the
     * last failure it returns an empty list, which callers read as "nothing entitled" rather than
     * as an error.
     */
    private Collection<String> fetchEntitlements(String userId, int retries) {
        try {
            Collection<String> entitlements = this.purchaseTracker.getEntitlements(userId);
            Logger.log("RP-PurchaseFlow", "Get entitlements successful");
            return entitlements;
        } catch (RequestFailedException e) {
            if (retries > 0) {
                return this.fetchEntitlements(userId, retries - 1);
            }
            Logger.log("RP-PurchaseFlow", "Failed to retrieve entitlements", e);
            return new ArrayList<>();
        }
    }

    /**
     * Rejects a null plan or user id. A user id taken from the purchase's developer payload, which
     * launchPurchaseDialog sets to the signed-in user id, must match the current user, so a
     * purchase made under another account is not attached here. A product already entitled counts
     * as success without writing; otherwise up to three add attempts are made.
     */
    private boolean addSubscriptionPlan(SubscriptionPurchase plan, String userId) {
        if (plan == null) {
            return false;
        }
        if (userId == null) {
            return false;
        }
        String planUserId = plan.getUserId();
        if (planUserId != null && !planUserId.equals(userId)) {
            Logger.error("RP-PurchaseFlow", "Aborting atempt to add plan for wrong rpc user");
            return false;
        }
        if (this.getEntitlements(userId).contains(plan.getProductId())) {
            return true;
        }
        return this.addPlanToCloud(plan, userId, 2);
    }

    /**
     * Only RequestFailedException is retried; TransactionConflictException fails at once, since
     * repeating the same write would not change the outcome.
     */
    private boolean addPlanToCloud(SubscriptionPurchase plan, String userId, int retries) {
        try {
            this.purchaseTracker.addPlan(plan, userId);
            Logger.log("RP-PurchaseFlow", "Add plan successful");
            return true;
        } catch (RequestFailedException e) {
            if (retries > 0) {
                return this.addPlanToCloud(plan, userId, retries - 1);
            }
            Logger.log("RP-PurchaseFlow", "Failed to add plan", e);
            return false;
        } catch (TransactionConflictException e) {
            Logger.log("RP-PurchaseFlow", "Failed to add plan", e);
            return false;
        }
    }

    /**
     * On a new thread, needs a connected service and a signed-in user. It fetches the store's
     * owned subscriptions, keeps those that parse and have a catalog product id, and passes them
     * to addUnfulfilledSubscriptions. The throttle is checked after the store query, so it limits
     * only the cloud calls. When the service connects and a sign-in notification arrives within 10
     * seconds, the second reconciliation is skipped.
     */
    private void checkUnfulfilledSubscriptions() {
        (new Thread(new Runnable() {
            public void run() {
                try {
                    if (GooglePlayPurchase.this.billingService != null && UIUtils.isUserSignedIn()) {
                        Logger.log("RP-PurchaseFlow", "Checking for unfulfilled subscriptions");
                        String userId = UIUtils.getUserId();
                        Bundle data = GooglePlayPurchase.this.billingService.getPurchases(3, App.getInstance().getPackageName(), "subs", (String)null);
                        int responseCode = data.getInt("RESPONSE_CODE");
                        ArrayList plans = new ArrayList();
                        if (responseCode == 0) {
                            ArrayList purchaseDataList = data.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            Set knownSkus = GooglePlayPurchase.this.offersBySku.keySet();

                            for(int i = 0; i < purchaseDataList.size(); ++i) {
                                String purchaseData = (String)purchaseDataList.get(i);
                                SubscriptionPurchase subPlan = GooglePlayPurchase.this.parseSubscriptionPurchase(purchaseData);
                                // parseSubscriptionPurchase returns null both for malformed data
                                // and for product ids it cannot resolve, so both are dropped here
                                // along with unknown SKUs.
                                if (subPlan != null && knownSkus.contains(subPlan.getProductId())) {
                                    plans.add(subPlan);
                                }
                            }
                        }

                        if (GooglePlayPurchase.this.shouldThrottle(10000L)) {
                            return;
                        }

                        GooglePlayPurchase.this.addUnfulfilledSubscriptions(plans, userId);
                    } else {
                        Logger.error("RP-PurchaseFlow", "Cannot check for unfulfilled subscriptions");
                    }
                } catch (RemoteException e) {
                    Logger.error("RP-PurchaseFlow", e.getMessage());
                }

            }
        })).start();
    }

    public Offer getSingleOffer() {
        return this.singleUseOffer;
    }

    public PurchasePlan getUnlimitedBundle() {
        return this.unlimitedBundle;
    }

    /**
     * Looks up the tracked current-plan key. A null or unknown key falls back to the premium plan.
     * A key such as "rpc.50gb.monthly.3.99" returns a single-offer plan whose annual offer is
     * null.
     */
    public PurchasePlan getCurrentBundle() {
        String productId = EventTrackerConstants.currentPlanKey.get();
        PurchasePlan plan = this.bundlesByKey.get(productId);
        return plan == null?this.premiumBundle:plan;
    }

    /**
     * Returns the no-cloud monthly trial offer, not the premium monthly offer.
     */
    public Offer getMonthlyOffer() {
        return this.nocloudMonthlyTrialOffer;
    }

    public PurchasePlan getStoriesBundle() {
        return this.storiesBundle;
    }

    /**
     * Requests a buy intent for the inherited offer's product id and kind, passing the signed-in
     * user id as developer payload; the parse methods read it back as the purchase's user id. The
     * intent is started with request code 1001. handleActivityResult does not check the request
     * code, so only this request's result should be passed to it. A missing service, a missing
     * sign-in or any exception reports 2.
     */
    private void launchPurchaseDialog() {
        try {
            if (this.billingService != null && UIUtils.isUserSignedIn()) {
                Logger.log("RP-PurchaseFlow", "Displaying Google Playstore purchase dialog");
                String userId = UIUtils.getUserId();
                Bundle buyIntentBundle = this.billingService.getBuyIntent(3, App.getInstance().getPackageName(), this.offer.resolveProductId(), this.offer.getKind(), userId);
                // getParcelable returns null when the bundle has no BUY_INTENT. With an activity
                // present, the following dereference then throws, and the catch reports 2.
                PendingIntent pendingIntent = (PendingIntent)buyIntentBundle.getParcelable("BUY_INTENT");
                Activity activity = this.activityRef.get();
                // If the activity has been collected, nothing is launched and no result is
                // reported.
                if (activity != null) {
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
                }
            } else {
                Logger.error("RP-PurchaseFlow", "Failed to display Google Playstore purchase dialog");
                this.reportResult(2);
            }
        } catch (Exception e) {
            Logger.log("RP-PurchaseFlow", "Failed to display Google Playstore purchase dialog", e);
            this.reportResult(2);
        }

    }

    /**
     * A null intent reports 1. A missing RESPONSE_CODE reads as -1 and, like any code other than 0
     * or 1, reports 2. Code 1 reports 1. Code 0 starts asynchronous provisioning, which reports
     * its own result later. resetOffer runs right after provisioning starts, without waiting for
     * it to finish.
     */
    public void handleActivityResult(int requestCode, Intent data) {
        if (data == null) {
            Logger.log("RP-PurchaseFlow", "Received null Intent from onActivityResult");
            this.reportResult(1);
        } else {
            int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
            Logger.log("RP-PurchaseFlow", "Recived responseCode: " + responseCode + " in onActivityResult()");
            if (responseCode == 0) {
                // Any kind other than "inapp" is provisioned as a subscription.
                if (this.offer.getKind() == "inapp") {
                    this.provisionOneTimePurchase(data);
                } else {
                    this.provisionSubscription(data);
                }

                this.resetOffer(this.offer);
            } else if (responseCode == 1) {
                this.reportResult(1);
            } else {
                this.reportResult(2);
            }

        }
    }

    /**
     * Off the main thread, takes the purchase token from INAPP_PURCHASE_DATA and consumes it in
     * the store. Only after a successful consume is the purchase parsed and recorded in the cloud,
     * so an item the store still holds is not recorded.
     */
    private void provisionOneTimePurchase(Intent data) {
        Logger.log("RP-PurchaseFlow", "Provisioning one time purchase");
        (new AsyncTask<Intent, Void, Integer>() {
            protected Integer doInBackground(Intent... params) {
                Intent result = params[0];
                String data = result.getStringExtra("INAPP_PURCHASE_DATA");
                if (data == null) {
                    return Integer.valueOf(0);
                } else {
                    String itemToken = GooglePlayPurchase.this.extractPurchaseToken(data);
                    if (itemToken == null) {
                        return Integer.valueOf(0);
                    } else {
                        boolean consumed = GooglePlayPurchase.this.consumeOneTimePurchase(itemToken);
                        if (consumed) {
                            // The parsed amount comes from the inherited offer's price, not from
                            // the purchased product id.
                            ConsumablePurchase plan = GooglePlayPurchase.this.parseConsumablePurchase(data);
                            GooglePlayPurchase.this.provisionConsumable(plan);
                        }

                        return Integer.valueOf(0);
                    }
                }
            }

            protected void onPostExecute(Integer res) {
                super.onPostExecute(res);
                if (res.intValue() == 0) {
                    GooglePlayPurchase.this.reportResult(0);
                } else {
                    GooglePlayPurchase.this.reportResult(3);
                }

            }
        }).execute(new Intent[]{data});
    }

    /**
     * The cloud consume step runs only after the consumable was recorded; each step allows one
     * retry.
     */
    private void provisionConsumable(ConsumablePurchase plan) {
        if (this.addConsumableToCloud(plan, 1)) {
            this.consumePremiumOnCloud(1);
        }
    }

    /**
     * RequestFailedException is retried once, giving two attempts; TransactionConflictException
     * returns false at once.
     */
    private boolean addConsumableToCloud(ConsumablePurchase plan, int retries) {
        try {
            Logger.log("RP-PurchaseFlow", "Entering addConsumableToCloud()");
            this.purchaseTracker.addConsumable(plan);
            return true;
        } catch (RequestFailedException e) {
            Logger.log("RP-PurchaseFlow", "addConsumableToCloud() - failing", e);
            if (retries > 0) {
                return this.addConsumableToCloud(plan, retries - 1);
            }
            return false;
        } catch (TransactionConflictException e) {
            Logger.log("RP-PurchaseFlow", "addConsumableToCloud() - failing", e);
            return false;
        }
    }

    /**
     * A missing key or malformed JSON yields null instead of an exception; callers treat null as
     * "no token".
     */
    private String extractPurchaseToken(String purchaseInfo) {
        try {
            JSONObject json = new JSONObject(purchaseInfo);
            String token = json.getString("purchaseToken");
            return token;
        } catch (Exception e) {
            Logger.log("RP-PurchaseFlow", "Unable to extact token", e);
            return null;
        }
    }

    /**
     * Returns null on the same failures as extractPurchaseToken, which getOwnedItemToken treats as
     * "no match".
     */
    private String extractProductId(String purchaseInfo) {
        try {
            JSONObject json = new JSONObject(purchaseInfo);
            String productId = json.getString("productId");
            return productId;
        } catch (Exception e) {
            Logger.log("RP-PurchaseFlow", "Unable to extact productId", e);
            return null;
        }
    }

    /**
     * Builds the cloud record from store purchase JSON. The product id, purchase time and token
     * are required, and a missing one makes the whole parse return null. Tax is fixed at 0,
     * currency at "usd", and channel at "googleplay".
     */
    private ConsumablePurchase parseConsumablePurchase(String purchaseInfo) {
        try {
            JSONObject json = new JSONObject(purchaseInfo);
            String productId = json.getString("productId");
            long purchaseTime = json.getLong("purchaseTime");
            String userId = null;
            if (json.has("developerPayload")) {
                userId = json.getString("developerPayload");
            }

            String token = json.getString("purchaseToken");
            String orderId = null;
            if (json.has("orderId")) {
                orderId = json.getString("orderId");
            } else {
                // Without an orderId the id is built by buildOrderId: payload "u1" with
                // purchaseTime 1500 gives "u1-1500", and with no payload the signed-in user id is
                // used instead.
                orderId = this.buildOrderId(userId, purchaseTime);
            }

            ConsumablePurchase plan = new ConsumablePurchase();
            plan.setProductId(productId);
            plan.setOrderId(orderId);
            plan.setPurchaseToken(token);
            plan.setPurchaseTime(purchaseTime);
            plan.setAmount(Double.valueOf(this.getOfferPrice(this.offer)));
            plan.setTax(Double.valueOf(0.0));
            plan.setCurrency("usd");
            plan.setChannel("googleplay");
            return plan;
        } catch (Exception e) {
            Logger.log("RP-PurchaseFlow", "Unable to extact plan", e);
            return null;
        }
    }

    /**
     * Like parseConsumablePurchase, but the offer is looked up by the purchased product id. An
     * unknown id gives a null offer, whose use throws; a recurrence other than monthly or yearly
     * also throws. Either way the catch returns null. Start time equals purchase time.
     */
    private SubscriptionPurchase parseSubscriptionPurchase(String purchaseInfo) {
        try {
            JSONObject json = new JSONObject(purchaseInfo);
            String productId = json.getString("productId");
            long purchaseTime = json.getLong("purchaseTime");
            String userId = null;
            if (json.has("developerPayload")) {
                userId = json.getString("developerPayload");
            }

            String token = json.getString("purchaseToken");
            String orderId = null;
            if (json.has("orderId")) {
                orderId = json.getString("orderId");
            } else {
                orderId = this.buildOrderId(userId, purchaseTime);
            }

            SubscriptionPurchase plan = new SubscriptionPurchase();
            plan.setProductId(productId);
            plan.setOrderId(orderId);
            plan.setPurchaseToken(token);
            plan.setPurchaseTime(purchaseTime);
            plan.setStartTime(purchaseTime);
            plan.setTax(0.0);
            plan.setCurrency("usd");
            plan.setChannel("googleplay");
            Offer purchaseOffer = (Offer)this.offersBySku.get(productId);
            plan.setBillingRecurrence(this.getRecurrenceName(purchaseOffer));
            double offerPrice = this.getOfferPrice(purchaseOffer);
            // Amount and total both take the catalog's numeric price, for example 39.99 for the
            // premium annual offer, not the store's price string.
            plan.setAmount(offerPrice);
            plan.setTotal(offerPrice);
            plan.setDescription(this.getOfferDescription(purchaseOffer));
            // May be null when the purchase had no developer payload; addSubscriptionPlan then
            // skips its user match check.
            plan.setUserId(userId);
            return plan;
        } catch (Exception e) {
            Logger.log("RP-PurchaseFlow", "Unable to extact plan", e);
            return null;
        }
    }

    /**
     * Converts the catalog recurrence to the name the cloud record uses; any value besides monthly
     * and yearly throws, which the parse catches as a failure.
     */
    private String getRecurrenceName(Offer offer) {
        switch (offer.getRecurrence()) {
            case MONTHLY:
                return "monthly";
            case YEARLY:
                return "annually";
            default:
                throw new IllegalArgumentException("Unknown billing recurrence");
        }
    }

    private double getOfferPrice(Offer offer) {
        return offer.getPrice();
    }

    private String getOfferDescription(Offer offer) {
        return offer.getDescription();
    }

    /**
     * Runs on each connection, including a reconnect after onServiceDisconnected. Prices then load
     * only once because of pricesLoaded, while reconciliation is limited by the 10-second
     * throttle.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.billingService = IInAppBillingService.Stub.asInterface(service);
        this.checkUnfulfilledSubscriptions();
        this.loadPriceDescriptions();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Null makes isBillingUnavailable true, makes launchPurchaseDialog report 2, and makes the
        // background checks stop or log instead of calling the service.
        this.billingService = null;
    }

    public Offer getStoriesOffer() {
        return this.getStoriesBundle().getMonthlyOffer();
    }

    public Offer getVerizonOffer() {
        return this.verizonOffer;
    }

    private String buildOrderId(String userId, long time) {
        if (userId == null) {
            userId = UIUtils.getUserId();
        }

        // Concatenates user id, "-" and the purchase time in milliseconds; a null signed-in user
        // id becomes the text "null".
        return userId + "-" + time;
    }

    public Offer getUnlimitedOffer() {
        return this.getUnlimitedBundle().getMonthlyOffer();
    }

    public Offer getCurrentOffer() {
        return this.getCurrentBundle().getMonthlyOffer();
    }

    public Offer getCurrentBundleOffer() {
        // Returns null when the current plan is one of the single-offer plans.
        return this.getCurrentBundle().getAnnualOffer();
    }

    public Offer getUnlimitedBundleOffer() {
        return this.getUnlimitedBundle().getAnnualOffer();
    }

    public boolean isBillingUnavailable() {
        return this.billingService == null;
    }

    public void setActivity(Activity activity) {
        // Each call replaces the previous reference; the activity is only weakly held.
        this.activityRef = new WeakReference(activity);
    }

    @Override
    public void handleNotification(String notificationName, Object source, Object data) {
        // Only the sign-in notification is handled. It triggers a new reconciliation for the newly
        // signed-in user, subject to the throttle.
        if ("cloud.user.did.sign.in".equals(notificationName)) {
            this.checkUnfulfilledSubscriptions();
        }

    }

    /**
     * Consumes the fixed "rt_premium" consumable in the cloud. A RequestFailedException retries
     * while retries remain, and NoAvailableConsumableException stops at once. Nothing is returned,
     * so callers cannot tell whether it succeeded.
     */
    private void consumePremiumOnCloud(int retries) {
        try {
            Logger.log("RP-PurchaseFlow", "Entering consumeConsumableOnCloud()");
            this.purchaseTracker.consumeConsumable("rt_premium");
        } catch (RequestFailedException e) {
            Logger.log("RP-PurchaseFlow", "consumeConsumableOnCloud() - failing", e);
            if (retries > 0) {
                this.consumePremiumOnCloud(retries - 1);
            }
        } catch (NoAvailableConsumableException e) {
            Logger.log("RP-PurchaseFlow", "consumeConsumableOnCloud() - failing", e);
        }

    }

    private void resetOffer(Offer offer) {
    }
}
