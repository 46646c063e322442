/*
 * Holds what a store reports of one purchase, filled through setters, and leaves it to each
 * subclass to turn these fields into the JSON body that CloudPurchaseClient posts.
 */
package com.altarel.IMP.purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a store reports of a purchase, one-time or subscription.
 */
public abstract class StorePurchase {

    /**
     * Package-private so the subclasses' toJson reads them directly; each subclass picks its own
     * keys, e.g. productId goes out as product_id for a consumable and as plan_id for a
     * subscription. Unset numbers stay 0.
     */
    String productId;
    String orderId;
    String purchaseToken;
    long purchaseTime;
    double amount;
    double tax;
    String currency;
    String channel;

    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }
    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }
    public String getPurchaseToken() { return purchaseToken; }
    public void setPurchaseToken(String purchaseToken) { this.purchaseToken = purchaseToken; }
    public long getPurchaseTime() { return purchaseTime; }
    public void setPurchaseTime(long purchaseTime) { this.purchaseTime = purchaseTime; }
    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }
    public double getTax() { return tax; }
    public void setTax(double tax) { this.tax = tax; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public String getChannel() { return channel; }
    public void setChannel(String channel) { this.channel = channel; }

    /** The purchase as the cloud takes it. */
    abstract JSONObject toJson() throws JSONException;
}
