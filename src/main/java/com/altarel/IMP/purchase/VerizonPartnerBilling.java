/*
 * Sells a one-time story offer and a monthly subscription through partner carrier billing, as a
 * BillingChannel. A purchase starts in startInAppPurchase or startSubscriptionPurchase, which
 * check eligibility on an AsyncTask and then show a zip-code prompt; submitting the zip issues the
 * matching purchase, and cancelling reports a result. Per-user flags in AppSettings, keyed by
 * session prefix and active user id, record a pending one-time attempt and a completed story
 * purchase, so an interrupted purchase can be finished later by consuming its token. The two
 * offers are static and shared by every instance; a throttled background thread fills in their
 * tokens from the server, under a static lock, on construction and on sign-in.
 */
package com.altarel.IMP.purchase;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.DeviceManager2;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.device.cloud.CloudEnvironment;
import com.altarel.IMP.device.cloud.CloudSessionKeys;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.purchase.ZipPromptController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationListener;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerizonPartnerBilling extends BillingChannel implements NotificationListener
{
	/**
	 * Receives checkPurchaseStatus outcomes: 0 when the story flag is already set, 2 after a
	 * pending attempt was consumed, and 1 otherwise.
	 */
	public interface AttemptCompletionHandler
	{
		public void onResult(int result);
	}
	
	/**
	 * Used by cancelSubscription: 0 once the cancel and media refresh finish, 1 when the cancel
	 * request fails.
	 */
	public interface PurchaseStatusCallback
	{
		public void onResult(int result);
	}
	
	/**
	 * Created lazily by the first presentZipPrompt and then reused; until then it is null, which
	 * is why hide and dismiss check it.
	 */
	private ZipPromptController zipPrompt;
	
	/**
	 * Serializes refresh threads so only one checks the throttle and queries the server at a time.
	 * lastRefreshMillis starts at 0 and lives only in memory, so the first refresh in each process
	 * is never throttled.
	 */
	private static Object lock = new Object();
	private static long lastRefreshMillis;
	private static Offer storyOffer, subscriptionOffer;
	
	/**
	 * The id sources pick one of two product ids depending on whether the cloud environment
	 * reports itself as remote when they are asked, so the same offer objects serve both
	 * environments.
	 */
	static
	{
		Offer.ProductIdSource storyIdSource = new Offer.ProductIdSource()
		{	
			@Override
			public String getProductId()
			{
				return CloudEnvironment.getInstance().isRemote() ? "71385387" : "66792026";
			}
		};
		storyOffer = new Offer(storyIdSource, "$0.99", 0.99,
				Offer.CloudStorage.NONE, "verizonbilling");
		
		Offer.ProductIdSource subscriptionIdSource = new Offer.ProductIdSource()
		{
			@Override
			public String getProductId()
			{
				return CloudEnvironment.getInstance().isRemote() ? "71385386" : "66792025";
			}
		};
		subscriptionOffer = new Offer(subscriptionIdSource, "$1.99", 1.99,
				Offer.CloudStorage.GB_25, Offer.BillingRecurrence.MONTHLY, "verizonbilling", "verizon");
	}
	
	/**
	 * True exactly when a plan name is saved under the session-prefixed key; the other three saved
	 * fields are not checked.
	 */
	public static boolean hasCancelablePlan()
	{
		String key = String.format("%s.Verizon.cancelable_plan_name", CloudSessionKeys.getKeyPrefix());
		String planName = AppSettings.getString(key, null);
		return (planName != null);
	}
	
	/**
	 * All four keys share the cloud session prefix, so this info belongs to the current session;
	 * cancelSubscription reads it back and clearCancelableInfo removes the same four keys.
	 */
	public static void saveCancelableInfo(String planName, String partnerId, String transactionId, String transactionType)
	{
		String keyPrefix = CloudSessionKeys.getKeyPrefix();
		String planNameKey = String.format("%s.Verizon.cancelable_plan_name", keyPrefix);
		String partnerIdKey = String.format("%s.Verizon.cancelable_partner_id", keyPrefix);
		String transactionIdKey = String.format("%s.Verizon.cancelable_transaction_id", keyPrefix);
		String transactionTypeKey = String.format("%s.Verizon.cancelable_transaction_type", keyPrefix);
		
		AppSettings.putString(planNameKey, planName);
		AppSettings.putString(partnerIdKey, partnerId);
		AppSettings.putString(transactionIdKey, transactionId);
		AppSettings.putString(transactionTypeKey, transactionType);
	}
	
	public static void clearCancelableInfo()
	{
		String keyPrefix = CloudSessionKeys.getKeyPrefix();
		String planNameKey = String.format("%s.Verizon.cancelable_plan_name", keyPrefix);
		String partnerIdKey = String.format("%s.Verizon.cancelable_partner_id", keyPrefix);
		String transactionIdKey = String.format("%s.Verizon.cancelable_transaction_id", keyPrefix);
		String transactionTypeKey = String.format("%s.Verizon.cancelable_transaction_type", keyPrefix);
		
		AppSettings.remove(planNameKey);
		AppSettings.remove(partnerIdKey);
		AppSettings.remove(transactionIdKey);
		AppSettings.remove(transactionTypeKey);
	}
	
	/**
	 * Checked in startInAppPurchase after the pending-purchase step; returning true makes that
	 * check report 9, the same result as an existing purchase.
	 */
	protected boolean isPurchaseBlocked()
	{
		return false;
	}
	
	/**
	 * Starts a (possibly throttled) offer refresh and registers for sign-in, so a newly signed-in
	 * session gets tokens fetched again.
	 */
	public VerizonPartnerBilling()
	{
		refreshOffersFromServer();
		
		NotificationCenter.getInstance().addObserver(this, "cloud.user.did.sign.in");
	}
	
	@Override
	public void handleNotification(String notificationName, Object target, Object param)
	{
		if ("cloud.user.did.sign.in".equals(notificationName))
			refreshOffersFromServer();
	}
	
	/**
	 * The callback runs at once for the first two cases, but only after background work, on the
	 * AsyncTask's completion, when a pending attempt has to be verified.
	 */
	public void checkPurchaseStatus(final AttemptCompletionHandler callback)
	{
		if (isStoryPurchased())
		{
			callback.onResult(0);
			return;
		}
		
		if (!wasPurchaseAttempted())
		{
			callback.onResult(1);
			return;
		}
		
		verifyStoryOwnership(callback);
	}
	
	public void cancelSubscription(final PurchaseStatusCallback callback)
	{
		// Saved cancel fields default to empty strings, so cancelPlan is still called with empty
		// values when nothing was saved. Only RequestFailedException maps to result 1.
		new AsyncTask<Void, Void, Integer>()
		{
			@Override
			protected Integer doInBackground(Void... params)
			{
				try
				{
					// get cancelable plan info
					String keyPrefix = CloudSessionKeys.getKeyPrefix();
					String partnerIdKey = String.format("%s.Verizon.cancelable_partner_id", keyPrefix);
					String transactionIdKey = String.format("%s.Verizon.cancelable_transaction_id", keyPrefix);
					String transactionTypeKey = String.format("%s.Verizon.cancelable_transaction_type", keyPrefix);
	    			
					String partnerId = AppSettings.getString(partnerIdKey, "");
					String transactionId =  AppSettings.getString(transactionIdKey, "");
					String transactionType = AppSettings.getString(transactionTypeKey, "");
					
					// cancel plan
					purchaseTracker.cancelPlan(partnerId, transactionId, transactionType);
					
					// refresh
					CloudDevice cloudDevice = (CloudDevice) DeviceManager.getInstance().getDevice(8);
    				// Refreshes the cloud device's media after the cancel so the changed plan is
    				// reflected.
    				cloudDevice.refreshMedia();
					
					return Integer.valueOf(0);
				}
				catch (RequestFailedException re)
				{
					return Integer.valueOf(1);
				}
			}
			
			@Override
    		protected void onPostExecute(Integer resultCode)
    		{
    			if (resultCode.intValue() == 0)
    			{
    				callback.onResult(0);
    			}
    			else
    			{
    				callback.onResult(1);
    			}
    		}
		}.execute();
	}
	
	/**
	 * The pending flag key includes the active user id, so each user on the device has a separate
	 * attempt flag.
	 */
	protected static void resetPurchaseAttempt()
	{
		String key = String.format("%s.Verizon.Purchase_Pending_1X.%s",
				CloudSessionKeys.getKeyPrefix(),
				DeviceManager2.getInstance().getActiveUserId());
		
		Logger.log("RP-PurchaseFlow", "resetPurchaseAttempt - " + key);
		
		AppSettings.remove(key);
	}
	
	public static void resetPurchasedStory()
	{
		String key = String.format("%s.Verizon.Purchased_1X.%s",
				CloudSessionKeys.getKeyPrefix(),
				DeviceManager2.getInstance().getActiveUserId());
		
		Logger.log("RP-PurchaseFlow", "resetPurchasedStory - " + key);
		
		AppSettings.remove(key);
	}
	
	/**
	 * Reads the same per-user pending key that setPurchaseAttemptPending writes; a missing key
	 * counts as no attempt.
	 */
	private static boolean wasPurchaseAttempted()
	{
		String key = String.format("%s.Verizon.Purchase_Pending_1X.%s",
				CloudSessionKeys.getKeyPrefix(),
				DeviceManager2.getInstance().getActiveUserId());
		
		boolean attempted = AppSettings.getBoolean(key, false);
		
		Logger.log("RP-PurchaseFlow", "wasPurchaseAttempted - " + key + " - " + attempted);
		
		return attempted;
	}
	
	/**
	 * Reads the per-user purchased key written by markStoryPurchased; a missing key means not
	 * purchased.
	 */
	private static boolean isStoryPurchased()
	{
		String key = String.format("%s.Verizon.Purchased_1X.%s",
				CloudSessionKeys.getKeyPrefix(),
				DeviceManager2.getInstance().getActiveUserId());
		
		boolean purchased = AppSettings.getBoolean(key, false);
		
		Logger.log("RP-PurchaseFlow", "isPurchasedStory - " + key + " - " + purchased);
		
		return purchased;
	}
	
	/**
	 * Written just before the one-time purchase request so that an attempt cut short can later be
	 * completed by consuming its token.
	 */
	private static void setPurchaseAttemptPending()
	{
		String key = String.format("%s.Verizon.Purchase_Pending_1X.%s",
				CloudSessionKeys.getKeyPrefix(),
				DeviceManager2.getInstance().getActiveUserId());
		
		Logger.log("RP-PurchaseFlow", "indicatePurchaseAtempt - " + key);
		
		AppSettings.putBoolean(key, true);
	}
	
	private static void stampLastRefreshTime()
	{
		lastRefreshMillis = (new Date()).getTime();
	}
	
	static void markRefreshed()
	{
		stampLastRefreshTime();
	}
	
	static void beginPurchaseAttempt()
	{
		setPurchaseAttemptPending();
	}
	
	/**
	 * Clears the pending flag before setting the purchased flag, so a finished purchase is never
	 * also treated as pending.
	 */
	public static void markStoryPurchased()
	{
		resetPurchaseAttempt();
		
		String key = String.format("%s.Verizon.Purchased_1X.%s",
				CloudSessionKeys.getKeyPrefix(),
				DeviceManager2.getInstance().getActiveUserId());
		
		Logger.log("RP-PurchaseFlow", "indicatePurchasedStory - " + key);
		
		AppSettings.putBoolean(key, true);
	}
	
	/**
	 * Integer division truncates: a refresh 47 hours 59 minutes ago gives 172,740,000 ms / 3600 /
	 * 1000 = 47, which is still under 48 and throttled; at 48 hours a new refresh is allowed.
	 */
	private static boolean isRefreshThrottled()
	{
		Date now = new Date();
		long millisSinceRefresh = now.getTime() - lastRefreshMillis;
		long hoursSinceRefresh = (millisSinceRefresh / 3600) / 1000;
		return (hoursSinceRefresh < 48);
	}
	
	/**
	 * Failure of either server request is ignored, whatever tokens arrived are still applied, and
	 * markRefreshed runs even if both requests failed, so the next attempt waits another 48 hours.
	 */
	private static void refreshOffersFromServer()
	{
		(new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (lock)
				{
					if (isRefreshThrottled())
						return;
					
					// ask server for the Verizon SKUs
					CloudPurchaseClient purchaseClient = new CloudPurchaseClient();
					
					// Maps product id to token; plan tokens are added second, so they replace
					// consumable entries that share a product id.
					Map<String, String> serverSideConsumables = new HashMap<String, String>();
					
					try
					{
						serverSideConsumables.putAll(purchaseClient.getConsumableTokens("verizon", "verizonbilling"));
					}
					catch (RequestFailedException re) { /* NOP */ }
					
					try
					{
						serverSideConsumables.putAll(purchaseClient.getPlanTokens("verizon", "verizonbilling"));
					}
					catch (RequestFailedException re) { /* NOP */ }
					
					// An offer whose product id has no entry keeps the token it already had.
					String resolvedSku = serverSideConsumables.get(storyOffer.resolveProductId());
					if (resolvedSku != null)
						storyOffer.setToken(resolvedSku);
					
					resolvedSku = serverSideConsumables.get(subscriptionOffer.resolveProductId());
					if (resolvedSku != null)
						subscriptionOffer.setToken(resolvedSku);
					
					markRefreshed();
				}
			}
		})).start();
	}
	
	/**
	 * ensureOffer fills the tag if it is missing, then the pending purchase is consumed. Success
	 * ends as callback 2; NoAvailableConsumableException means nothing is left to consume, so the
	 * pending flag is cleared before callback 1; any other failure keeps the flag so a later check
	 * can retry.
	 */
	private void verifyStoryOwnership(final AttemptCompletionHandler callback)
	{
		new AsyncTask<Void, Void, Integer>()
		{
			@Override
			protected Integer doInBackground(Void... arg0)
			{
				try
				{
					if (storyOffer.getTag() == null)
						purchaseTracker.ensureOffer("verizon", "verizonbilling", storyOffer);
					
					boolean consumeSucceeded = consumePurchase(storyOffer.getTag());
					if (consumeSucceeded)
						return 0;
					else
						return 2;
				}
				catch (NoAvailableConsumableException nace)
				{
					return 1;
				}
				catch (Exception e)
				{
					return 2;
				}
			}
			
			@Override
    		protected void onPostExecute(final Integer resultCode)
    		{
				if (resultCode.intValue() == 0)
				{
    				callback.onResult(2);
				}
				else if (resultCode.intValue() == 1)
				{
					resetPurchaseAttempt();
					callback.onResult(1);
				}
				else
    			{
    				callback.onResult(1);
    			}
    		}
		}.execute();
	}
	
	private void gatherBillingInformation()
	{
		Logger.log("RP-PurchaseFlow", "VerizonPartnerBilling.gatherBillingInformation()");
		
		presentZipPrompt();
	}
	
	/**
	 * Submitting hides the prompt and branches on the offer kind: "inapp" issues the one-time
	 * purchase, anything else the subscription. Cancelling reports 11, and reportResult then
	 * dismisses the prompt.
	 */
	private void createZipPrompt()
	{
		zipPrompt = new ZipPromptController();
		zipPrompt.setListener(new ZipPromptController.Listener()
		{	
			@Override
			public void onZipSubmitted(String zipCode)
			{
				hideZipPrompt();
				
				if (offer.getKind() == "inapp")
					issue1xPurchase(zipCode);
				else
					issueSubscriptionPurchase(zipCode);
			}
			
			@Override
			public void onZipCancelled()
			{
				hideZipPrompt();
				reportResult(11);
			}
		});
	}
	
	/**
	 * Dismissing with 1 keeps the presentation handler in presentZipPrompt, which reports only on
	 * 0, from reporting a second result.
	 */
	protected void dismissZipPrompt()
	{
		if (zipPrompt != null)
			zipPrompt.dismiss(1);
	}
	
	/**
	 * Only hides the prompt, used before issuing a purchase; the later reportResult call dismisses
	 * it.
	 */
	protected void hideZipPrompt()
	{
		if (zipPrompt != null)
			zipPrompt.hide();
	}
	
	/**
	 * The message is reset on every presentation because the current offer may differ between
	 * purchases.
	 */
	private void presentZipPrompt()
	{
		if (zipPrompt == null)
			createZipPrompt();
		
		showPurchaseInfo();
		
		zipPrompt.showModal(new ViewController.PresentationCompletionHandler()
		{	
			@Override
			public void viewControllerDidFinishPresentation(ViewController controller, int result)
			{
				if (result == 0)
				{
					reportResult(1);
				}
			}
		});
	}
	
	/**
	 * The chosen string is formatted with the offer's token as its argument.
	 */
	private void showPurchaseInfo()
	{
		int formatResourceId = (offer.getKind() == "inapp") ? R.string.zip_obtainer_1x_purchase_info :
			R.string.zip_obtainer_subscription_info;
		
		String confirmInfo = App.getInstance().getResources().getString(formatResourceId, offer.getToken());
		zipPrompt.setMessage(confirmInfo);
	}
	
	/**
	 * Returns null when no attempt is pending, so callers skip consuming. A failed ensureOffer is
	 * swallowed, so the tag returned may still be null.
	 */
	protected String resolveOfferSku(Offer offer)
	{
		if (!wasPurchaseAttempted())
			return null;
		
		if (offer.getTag() == null)
		{
			try
			{
				purchaseTracker.ensureOffer("verizon", "verizonbilling", offer);
			}
			catch (RequestFailedException e)
			{
				
			}
		}
		
		return offer.getTag();
	}
	
	/**
	 * Background codes map to results: 0 shows the zip prompt, 1 (offer not confirmed) reports 4,
	 * 2 (any exception) reports 2, and 3 (already owned, pending purchase consumed, or blocked)
	 * reports 9.
	 */
	@Override
	protected void startInAppPurchase()
	{
		Logger.log("RP-PurchaseFlow", "Entering VerizonPartnerBilling.executeOneTimePurchase()");
		
		AsyncTask<Void, Void, Integer> verifyTask = new AsyncTask<Void, Void, Integer>()
		{
			@Override
			protected Integer doInBackground(Void... arg0)
			{
				try
				{
					boolean offerChecked = purchaseTracker.ensureOffer("verizon", "verizonbilling", offer);
					if (!offerChecked)
						return 1;
					
					// already purchased by this user?
					if (isStoryPurchased())
						return 3;
					
					// any purchase pending completion?
					String pendingTag = resolveOfferSku(offer);
					// If consuming the pending purchase returns false or finds no consumable, the
					// flow falls through and continues toward a new purchase.
					if (pendingTag != null)
					{
						try
						{
							Logger.log("RP-PurchaseFlow", "VerizonPartnerBilling.executeOneTimePurchase() - trying to consume Verizon pending purchase");
							boolean consumeSucceeded = consumePurchase(pendingTag);
							if (consumeSucceeded)
								return 3;
						}
						catch (NoAvailableConsumableException nace)
						{
							Logger.log("RP-PurchaseFlow", "VerizonPartnerBilling.executeOneTimePurchase()", nace);
						}
					}
					
					// purchase blocked?
					if (isPurchaseBlocked())
						return 3;
			
					return 0;
				}
				catch (Exception e)
				{
					Logger.log("RP-PurchaseFlow", "VerizonPartnerBilling.executeOneTimePurchase()", e);
					return 2;
				}
			}
			
			@Override
    		protected void onPostExecute(final Integer resultCode)
    		{
    			if (resultCode.intValue() == 0)
    			{
    				gatherBillingInformation();
    			}
    			else if (resultCode.intValue() == 1)
    			{
    				reportResult(4);
    			}
    			else if (resultCode.intValue() == 2)
    			{
    				reportResult(2);
    			}
				else if (resultCode.intValue() == 3)
				{
					reportResult(9);
				}
    		}
		};
		verifyTask.execute();
	}
	
	/**
	 * Dismisses the zip prompt first so every reported outcome also closes it.
	 */
	@Override
	protected void reportResult(int result)
	{
		dismissZipPrompt();
		
		super.reportResult(result);
	}
	
	/**
	 * On success, clears the pending flag and sets the purchased flag. A RequestFailedException
	 * returns false with flags unchanged, and NoAvailableConsumableException is passed to the
	 * caller, which decides what it means.
	 */
	protected boolean consumePurchase(String tag) throws NoAvailableConsumableException
	{
		Logger.log("RP-PurchaseFlow", "Entering VerizonPartnerBilling.consumePurchase()");
		
		try
		{
			this.purchaseTracker.consumeToken(tag);
			
			resetPurchaseAttempt();
			markStoryPurchased();
			
			return true;
		}
		catch (RequestFailedException rfe)
		{
			Logger.log("RP-PurchaseFlow", "VerizonPartnerBilling.consumePurchase()", rfe);
			return false;
		}
	}
	
	@Override
	protected void startSubscriptionPurchase()
	{
		Logger.log("RP-PurchaseFlow", "Entering VerizonPartnerBilling.executeSubscriptionPurchase()");
		
		AsyncTask<Void, Void, Integer> purchaseTask = new AsyncTask<Void, Void, Integer>()
		{
			@Override
			protected Integer doInBackground(Void... arg0)
			{
				try
				{
					List<String> partnerPlanIds = purchaseTracker.getPartnerPlans("verizon", "verizonbilling");
					
					boolean tagValid = partnerPlanIds.contains(offer.resolveProductId());
					if (tagValid)
						return 0;
					else
						return 1;
				}
				catch (Exception e)
				{
					Logger.log("RP-PurchaseFlow", "VerizonPartnerBilling.executeSubscriptionPurchase() - getPartnerPlans", e);
					return 2;
				}
			}
			
			@Override
    		protected void onPostExecute(final Integer resultCode)
    		{
    			if (resultCode.intValue() == 0)
    			{
    				gatherBillingInformation();
    			}
    			else if (resultCode.intValue() == 1)
    			{
    				reportResult(4);
    			}
    			else if (resultCode.intValue() == 2)
    			{
    				reportResult(2);
    			}
    		}
		};
		purchaseTask.execute();
	}
	
	/**
	 * customerIdentifier is the zip code from the prompt. Success refreshes cloud media and
	 * reports 0; UserNotEligibleException reports 7; any other failure reports 6.
	 */
	protected void issueSubscriptionPurchase(String customerIdentifier)
	{
		final String zipCode = customerIdentifier;
		
		Logger.log("RP-PurchaseFlow", "Entering VerizonPartnerBilling.issueSubscriptionPurchaseCall()");
		
		AsyncTask<Void, Void, Integer> purchaseTask = new AsyncTask<Void, Void, Integer>()
		{
			@Override
			protected Integer doInBackground(Void... params)
			{
				try
				{
					String deviceId = getDeviceId2();
					String mdn = getMdn();
					
					Logger.log("RP-PurchaseFlow", "VerizonPartnerBilling.issueSubscriptionPurchaseCall() - " +
							"zipCode: " + zipCode + " deviceId: " + deviceId + " mdn: " + mdn);
					
					try
					{
						purchaseTracker.purchasePartnerPlan(offer.resolveProductId(), mdn, zipCode, deviceId, "verizon", "verizonbilling");
						
						CloudDevice cloudDevice = (CloudDevice) DeviceManager.getInstance().getDevice(8);
						cloudDevice.refreshMedia();
						
						return 0;
					}
					catch (UserNotEligibleException e)
					{
						Logger.log("RP-PurchaseFlow", "VerizonPartnerBilling.issueSubscriptionPurchaseCall() - purchasePartnerPlan", e);
						return 1;
					}
				}
				catch (Exception e)
				{
					return 2;
				}
			}
			
			@Override
    		protected void onPostExecute(final Integer resultCode)
    		{
    			if (resultCode.intValue() == 0)
    			{
    				reportResult(0);
    			}
    			else if (resultCode.intValue() == 1)
    			{
    				reportResult(7);
    			}
    			else
    			{
    				reportResult(6);
    			}
    		}
		};
		purchaseTask.execute();
	}
	
	/**
	 * The pending flag is set before the request, and request errors are only logged, because
	 * consuming the token decides the outcome. Consume true reports 0; false reports 2 and keeps
	 * the flag; no consumable clears the flag and reports 6, or 7 when the user was found
	 * ineligible; any other exception reports 2.
	 */
	private void issue1xPurchase(String customerIdentifier)
	{
		final String zipCode = customerIdentifier;
		
		AsyncTask<Void, Void, Integer> purchaseTask = new AsyncTask<Void, Void, Integer>()
		{
			@Override
			protected Integer doInBackground(Void... params)
			{
				try
				{
					String deviceId = getDeviceId2();
					String mdn = getMdn();
					
					Logger.log("RP-PurchaseFlow", "VerizonPartnerBilling.issue1xPurchaseCall() - " +
							"zipCode: " + zipCode + " deviceId: " + deviceId + " mdn: " + mdn);
					
					// Goes false only on UserNotEligibleException, and is used to choose between 6
					// and 7 when nothing can be consumed.
					boolean authedDevice = true;
					
					// non-fatal on auth error
					beginPurchaseAttempt();
					try
					{
						purchaseTracker.purchasePartnerConsumable(offer.resolveProductId(), mdn, zipCode, deviceId, "verizon", "verizonbilling");
					}
					catch (RequestFailedException rfe)
					{
						Logger.log("RP-PurchaseFlow", "VerizonPartnerBilling.issue1xPurchaseCall() - purchasePartnerConsumable", rfe);
					}
					catch (UserNotEligibleException e)
					{
						Logger.log("RP-PurchaseFlow", "VerizonPartnerBilling.issue1xPurchaseCall() - purchasePartnerConsumable", e);
						authedDevice = false;
					}
					
					// fatal on commit error
					try
					{
						boolean consumeSucceeded = consumePurchase(offer.getTag());
						
						if (consumeSucceeded)
							return 0;
						else
							return 3;
					}
					catch (NoAvailableConsumableException nace)
					{
						Logger.log("RP-PurchaseFlow", "VerizonPartnerBilling.issue1xPurchaseCall() - consumePurchase", nace);
						
						if (authedDevice)
							return 1;
						else
							return 2;
					}
				}
				catch (Exception e)
				{
					return 3;
				}
			}
			
			@Override
    		protected void onPostExecute(final Integer resultCode)
    		{
    			if (resultCode.intValue() == 0)
    			{
    				reportResult(0);
    			}
    			else if (resultCode.intValue() == 1)
    			{
    				resetPurchaseAttempt();
    				reportResult(6);
    			}
    			else if (resultCode.intValue() == 2)
    			{
    				resetPurchaseAttempt();
    				reportResult(7);
    			}
    			else
    			{
    				reportResult(2);
    			}
    		}
		};
		purchaseTask.execute();
	}
	
	public Offer getStoryOffer()
	{
		return storyOffer;
	}
	
	public Offer getSubscriptionOffer()
	{
		return subscriptionOffer;
	}
	
	/**
	 * The subscriber id option, when set, overrides the configured default MDN.
	 */
	private String getMdn()
	{
		// the subscriber id option overrides the configured default MDN
		String mdn = DeviceManager2.getInstance().getOption("option_subscriber_id");
		
		if (mdn == null)
			mdn = AppConfig.getDefaultMdn();
		
		return mdn;
	}

	/**
	 * A non-empty manual device id takes priority; otherwise the telephony device id is returned,
	 * queried once for the log and again for the return value.
	 */
	private String getDeviceId2()
	{
		String manualDeviceId = IMPUtil.getManualDeviceId();
		
		if (IMPUtil.isNotEmpty(manualDeviceId))
		{
			Logger.log("RP-PurchaseFlow", "getDeviceId() manual value returned : " + manualDeviceId);
			return manualDeviceId;
		}
	
		TelephonyManager tm = (TelephonyManager)App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		
		Logger.log("RP-PurchaseFlow", "getDeviceId() oem value returned : " + tm.getDeviceId());
		
		return tm.getDeviceId();
	}
}
