/*
 * Adds the subscription's start time, billing total, recurrence and note to the store fields, and
 * maps them onto the plan body that CloudPurchaseClient.addPlan posts.
 */
package com.altarel.IMP.purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A subscription bought in a store, as it is reported to the cloud as the account's plan.
 */
public class SubscriptionPurchase extends StorePurchase {

    /**
     * Set only through setters; an unset start time or total is sent as 0.
     */
    private long startTime;
    private double total;
    private String billingRecurrence;
    private String description;
    private String userId;

    public long getStartTime() { return startTime; }
    public void setStartTime(long startTime) { this.startTime = startTime; }
    public double getTotal() { return total; }
    public void setTotal(double total) { this.total = total; }
    public String getBillingRecurrence() { return billingRecurrence; }
    public void setBillingRecurrence(String billingRecurrence) { this.billingRecurrence = billingRecurrence; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }

    /**
     * Unlike the consumable body, productId goes out as plan_id, tax as current_billing_tax and
     * channel as transaction_type; amount (payment_amount) and total (current_billing_amount) are
     * sent side by side. Times are sent as the stored numbers, unconverted.
     */
    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("plan_id", productId);
        o.put("transaction_id", orderId);
        o.put("transaction_receipt", purchaseToken);
        o.put("create_date", purchaseTime);
        o.put("effective_date", startTime);
        o.put("payment_amount", amount);
        o.put("current_billing_amount", total);
        o.put("current_billing_tax", tax);
        o.put("billing_currency", currency);
        o.put("billing_frequency", billingRecurrence);
        o.put("transaction_type", channel);
        o.put("note", description);
        return o;
    }
}
