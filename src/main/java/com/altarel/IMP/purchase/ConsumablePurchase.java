package com.altarel.IMP.purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A one-time purchase made in a store, as it is reported to the cloud.
 */
public class ConsumablePurchase extends StorePurchase {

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
