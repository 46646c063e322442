package com.altarel.IMP.purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A one-time purchase made in a store, as it is reported to the cloud.
 */
public class ConsumablePurchase {

    private String productId;
    private String orderId;
    private String purchaseToken;
    private long purchaseTime;
    private double amount;
    private double tax;
    private String currency;
    private String channel;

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

    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("product_id", productId);
        o.put("transaction_id", orderId);
        o.put("transaction_receipt", purchaseToken);
        o.put("create_date", purchaseTime);
        o.put("payment_amount", amount);
        o.put("tax", tax);
        o.put("billing_currency", currency);
        o.put("channel", channel);
        return o;
    }
}
