/*
 * Describes one purchasable product: its price, token, storage tier, kind, billing recurrence, and
 * an optional extra and tag. The package-private constructors fall into two groups: some take a
 * ProductIdSource, which is asked for the id on each resolveProductId call, and the others take a
 * fixed override string. Subscription constructors set kind to "subs" and a recurrence, while
 * in-app ones set "inapp" and leave recurrence null. BillingChannel reads getKind to choose its
 * purchase flow and resolveProductId to log the store id.
 */
package com.altarel.IMP.purchase;

import android.content.res.Resources;

import com.altarel.RealPlayerCloud.R;

public final class Offer {
	/**
	 * Volatile, so a value stored by setToken is visible to any thread that reads it afterwards.
	 */
	private volatile String token;
	private double price;
	private String kind;
	private String productId;
	/**
	 * When set, this takes precedence over productIdSource in resolveProductId. Each shown
	 * constructor assigns only one of the two.
	 */
	private String productIdOverride;
	private ProductIdSource productIdSource;
	private CloudStorage storage;
	private BillingRecurrence recurrence;
	private String extra;
	private String tag;

	public enum CloudStorage {
		NONE,
		GB_1,
		GB_10,
		GB_25,
		GB_50,
		GB_365,
		UNLIMITED;

		/**
		 * NONE has no case, so it falls through and returns null.
		 */
		public String getPlanName(Resources res) {
			switch (this) {
				case GB_1:
					return res.getString(R.string.plans_1_gb);
				case GB_10:
					return res.getString(R.string.plans_10_gb);
				case GB_25:
					return res.getString(R.string.plans_25_gb);
				case GB_50:
					return res.getString(R.string.plans_50_gb);
				case GB_365:
					return res.getString(R.string.plans_365_gb);
				case UNLIMITED:
					return res.getString(R.string.plans_unlimited);
			}
			return null;
		}
	}

	/**
	 * Subscription offer whose store id comes from the source. Storage and recurrence describe the
	 * plan.
	 */
	Offer(ProductIdSource productIdSource, String token, double price,
	      CloudStorage storage, BillingRecurrence recurrence, String productId) {
		this.productIdSource = productIdSource;
		this.kind = "subs";
		this.token = token;
		this.price = price;
		this.recurrence = recurrence;
		this.productId = productId;
		this.storage = storage;
	}

	/**
	 * In-app offer that carries a storage tier. Recurrence stays null.
	 */
	Offer(ProductIdSource productIdSource, String token, double price,
	      CloudStorage storage, String productId) {
		this.productIdSource = productIdSource;
		this.kind = "inapp";
		this.token = token;
		this.price = price;
		this.productId = productId;
		this.storage = storage;
	}

	Offer(String productIdOverride, String token, double price,
	      CloudStorage storage, BillingRecurrence recurrence, String productId) {
		this.productIdOverride = productIdOverride;
		this.kind = "subs";
		this.token = token;
		this.price = price;
		this.recurrence = recurrence;
		this.productId = productId;
		this.storage = storage;
	}

	/**
	 * Same as the six-argument source constructor, plus the extra string.
	 */
	Offer(ProductIdSource productIdSource, String token, double price,
	      CloudStorage storage, BillingRecurrence recurrence, String productId, String extra) {
		this(productIdSource, token, price, storage, recurrence, productId);
		this.extra = extra;
	}

	Offer(String productIdOverride, String token, double price,
	      CloudStorage storage, BillingRecurrence recurrence, String productId, String extra) {
		this(productIdOverride, token, price, storage, recurrence, productId);
		this.extra = extra;
	}

	// The int argument is not used.
	Offer(String productIdOverride, String token, double price,
	      CloudStorage storage, BillingRecurrence recurrence, String productId, int ignored) {
		this(productIdOverride, token, price, storage, recurrence, productId);
	}

	/**
	 * In-app offer without a storage tier. Storage is NONE, so getPlanName on it returns null.
	 */
	Offer(String productIdOverride, String token, double price, String productId) {
		this.productIdOverride = productIdOverride;
		this.kind = "inapp";
		this.token = token;
		this.price = price;
		this.productId = productId;
		this.storage = CloudStorage.NONE;
	}

	public interface ProductIdSource {
		String getProductId();
	}

	public enum BillingRecurrence {
		MONTHLY,
		YEARLY
	}

	public BillingRecurrence getRecurrence() {
		return recurrence;
	}

	void setToken(String token) {
		this.token = token;
	}

	public double getPrice() {
		return price;
	};

	/**
	 * What the offer sells, as the store receipt describes it: e.g. "GB_25 storage, monthly, $3.99".
	 */
	public String getDescription() {
		// Joins the storage name or the fallback text, the lowercased recurrence for
		// subscriptions, and the token if present. For example, GB_10, MONTHLY and token "t" give
		// "GB_10 storage, monthly, t". Locale.US keeps the lowercasing the same on any device
		// locale.
		return (storage != null ? storage.name() + " storage" : "one-time purchase")
				+ (recurrence != null ? ", " + recurrence.name().toLowerCase(java.util.Locale.US) : "")
				+ (token != null ? ", " + token : "");
	}

	public CloudStorage getStorage() {
		return storage;
	}

	public String getExtra() {
		return extra;
	}

	public String getToken() {
		return token;
	};

	public String resolveProductId() {
		// Checks the override first and then the source. The source is asked on every call, so its
		// answer may change between calls. Returns null when neither is set, and never consults
		// the plain productId field.
		if (productIdOverride != null) {
			return productIdOverride;
		} else if (productIdSource != null) {
			return productIdSource.getProductId();
		}

		return null;
	}

	public String getKind() {
		return kind;
	}

	public String getProductId() {
		return productId;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

}
