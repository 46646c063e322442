/*
 * Sends JSON requests to the cloud's versioned API and turns the answers into product id sets, id
 * maps or typed exceptions. Every public method builds a path, URL-encoding each caller-supplied
 * part with enc, and goes through send, which opens a fresh connection per call, adds the user
 * token and client version headers, and parses the body into a Response. Each caller then checks
 * the status itself: accepted codes return normally, 409, 404 and 403 map to the purchase
 * exceptions on the calls that expect them, and any other code becomes a RequestFailedException
 * built by failed. No state is kept between calls.
 */
package com.altarel.IMP.purchase;

import com.altarel.IMP.device.cloud.CloudEnvironment;
import com.altarel.IMP.device.cloud.HttpClientBase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tells the cloud about store purchases and asks it what the signed-in account is entitled to:
 * plans (subscriptions), consumables, and the partner (carrier billing) plans and purchases.
 * Requests go to the cloud's API host with the account's user token.
 */
public class CloudPurchaseClient {

    /**
     * Sits between the server URL and each path, so "/users/me/plans" is requested at the server
     * URL followed by "/v1/users/me/plans".
     */
    private static final String API_VERSION = "/v1";

    /**
     * A status code with the parsed body; send always sets body to a JSON object, empty when the
     * answer had no body or was not a JSON object, so callers read fields without null checks.
     */
    private static final class Response {
        final int status;
        final JSONObject body;

        Response(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private Response send(String method, String path, JSONObject body) throws RequestFailedException {
        HttpURLConnection connection = null;
        try {
            // The path may already carry its query string, e.g.
            // "/users/me/entitlements?status=available", so it is appended as is.
            URL url = new URL(CloudEnvironment.getInstance().getServerUrl() + API_VERSION + path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            // Both timeouts are 15 s; a timeout surfaces as an exception that the catch below
            // turns into RequestFailedException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            String token = HttpClientBase.getRpcToken();
            // Without a token the request goes out with no Authorization header, and the cloud's
            // status decides the outcome.
            if (token != null) {
                connection.setRequestProperty("Authorization", token);
            }
            connection.setRequestProperty("X-RPC-CLIENT-VERSION", HttpClientBase.getClientVersion());
            // Only requests with a body write one; consume passes an empty object, so it still
            // sends "{}" with a JSON content type.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            // Codes of 400 and up keep their body in the error stream, which may be null; the body
            // then stays an empty object.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            JSONObject json = new JSONObject();
            if (in != null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                // Reads until the stream reports its end; the whole body is buffered before
                // decoding, so a UTF-8 character split across two chunks still decodes correctly.
                while ((n = in.read(chunk)) > 0) {
                    buffer.write(chunk, 0, n);
                }
                in.close();
                String text = buffer.toString("UTF-8").trim();
                // A body that is not a JSON object (empty, an array or plain text) leaves json
                // empty instead of failing; one that starts with a brace but does not parse throws
                // and becomes RequestFailedException.
                if (text.startsWith("{")) {
                    json = new JSONObject(text);
                }
            }
            return new Response(status, json);
        } catch (Exception e) {
            throw new RequestFailedException("Cloud purchase request failed: " + method + " " + path, e);
        } finally {
            // Runs on success and failure alike, so each call releases its connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Null becomes the empty string, so enc(null) yields an empty path segment or parameter;
     * URLEncoder turns "a b/c" into "a+b%2Fc".
     */
    private static String enc(String s) throws RequestFailedException {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            throw new RequestFailedException("encoding", e);
        }
    }

    private static RequestFailedException failed(Response r) {
        // The message is the body's message field or empty, e.g. "Cloud answered 500: " when the
        // body had none.
        return new RequestFailedException("Cloud answered " + r.status + ": " + r.body.optString("message"));
    }

    /** The product ids of the entitlements listed at the path. */
    private Set<String> productIds(String path) throws RequestFailedException {
        Response r = send("GET", path, null);
        if (r.status != 200) {
            throw failed(r);
        }
        // LinkedHashSet keeps the cloud's order and drops repeated ids.
        Set<String> ids = new LinkedHashSet<String>();
        JSONArray results = r.body.optJSONArray("results");
        for (int i = 0; results != null && i < results.length(); i++) {
            JSONObject e = results.optJSONObject(i);
            if (e != null) {
                // An entry gives product_id or, failing that, plan_id, so {"plan_id":"p1"} adds
                // "p1"; with neither key the empty string is added. Entries that are not objects
                // are skipped.
                ids.add(e.optString("product_id", e.optString("plan_id")));
            }
        }
        return ids;
    }

    /** Product ids of the store's subscriptions the signed-in account may still buy. */
    public Set<String> getAvailableProductIds() throws RequestFailedException {
        return productIds("/users/me/entitlements?status=available");
    }

    /** Product ids the signed-in account is entitled to through a partner. */
    public Set<String> getAvailableProductIds(String partner, String productId) throws RequestFailedException {
        return productIds("/users/me/entitlements?partner=" + enc(partner) + "&product_id=" + enc(productId));
    }

    /** Product ids the given account is entitled to. */
    public Set<String> getEntitlements(String userId) throws RequestFailedException {
        return productIds("/users/" + enc(userId) + "/entitlements");
    }

    /** Adds a store subscription to the account as its plan. */
    public void addPlan(SubscriptionPurchase plan, String userId) throws RequestFailedException, TransactionConflictException {
        addPurchase("/users/" + enc(userId) + "/plans", plan, "plan");
    }

    /** Adds a store one-time purchase to the account. */
    public void addConsumable(ConsumablePurchase purchase) throws RequestFailedException, TransactionConflictException {
        addPurchase("/users/me/consumables", purchase, "consumable");
    }

    /** Posts a store purchase to the account; 409 is a transaction the cloud already holds. */
    private void addPurchase(String path, StorePurchase purchase, String what) throws RequestFailedException, TransactionConflictException {
        Response r;
        try {
            // The catch covers toJson; errors inside send already arrive as
            // RequestFailedException.
            r = send("POST", path, purchase.toJson());
        } catch (org.json.JSONException e) {
            throw new RequestFailedException(what, e);
        }
        // Checked before the generic test so a transaction the cloud already has is told apart
        // from other failures.
        if (r.status == 409) {
            throw new TransactionConflictException(r.body.optString("message"));
        }
        // Both 200 and 201 count as stored.
        if (r.status != 200 && r.status != 201) {
            throw failed(r);
        }
    }

    /** Uses one consumable of the given product. */
    public void consumeConsumable(String productId) throws RequestFailedException, NoAvailableConsumableException {
        consume("/users/me/consumables/" + enc(productId) + "/consume");
    }

    /** Uses the consumable a partner purchase left under this token. */
    public void consumeToken(String token) throws RequestFailedException, NoAvailableConsumableException {
        consume("/users/me/consumables/tokens/" + enc(token) + "/consume");
    }

    /** Uses one consumable; 404 when none is left. */
    private void consume(String path) throws RequestFailedException, NoAvailableConsumableException {
        Response r = send("POST", path, new JSONObject());
        // Checked before the generic test; only 200 counts as a consumable used.
        if (r.status == 404) {
            throw new NoAvailableConsumableException(r.body.optString("message"));
        }
        if (r.status != 200) {
            throw failed(r);
        }
    }

    /** Product id to token of the account's unused consumables bought through the partner. */
    public java.util.Map<String, String> getConsumableTokens(String partner, String channel) throws RequestFailedException {
        Response r = send("GET", "/users/me/consumables?partner=" + enc(partner) + "&channel=" + enc(channel), null);
        if (r.status != 200) {
            throw failed(r);
        }
        java.util.Map<String, String> tokens = new java.util.HashMap<String, String>();
        JSONArray results = r.body.optJSONArray("results");
        for (int i = 0; results != null && i < results.length(); i++) {
            JSONObject c = results.optJSONObject(i);
            // Only entries with status "available" are kept; one with no partner field defaults to
            // the asked partner and passes, one naming another partner is skipped. A later entry
            // with the same product id replaces the earlier token.
            if (c != null && "available".equals(c.optString("status")) && partner.equals(c.optString("partner", partner))) {
                tokens.put(c.optString("product_id"), c.optString("token"));
            }
        }
        return tokens;
    }

    /** Product id to plan id of the account's plans bought through the partner. */
    public java.util.Map<String, String> getPlanTokens(String partner, String channel) throws RequestFailedException {
        Response r = send("GET", "/users/me/plans?partner=" + enc(partner) + "&channel=" + enc(channel), null);
        if (r.status != 200) {
            throw failed(r);
        }
        java.util.Map<String, String> tokens = new java.util.HashMap<String, String>();
        JSONArray results = r.body.optJSONArray("results");
        for (int i = 0; results != null && i < results.length(); i++) {
            JSONObject p = results.optJSONObject(i);
            // Unlike consumables, an entry with no partner field is skipped, since optString
            // returns null and equals(null) is false. Keys are the entries' plan_id values, mapped
            // to each plan's id.
            if (p != null && partner.equals(p.optString("partner", null))) {
                tokens.put(p.optString("plan_id"), p.optString("id"));
            }
        }
        return tokens;
    }

    /** Cancels a plan bought through a partner. */
    public void cancelPlan(String partnerId, String transactionId, String transactionType) throws RequestFailedException {
        Response r = send("DELETE", "/users/me/plans/" + enc(transactionId) + "?partner=" + enc(partnerId)
                + "&transaction_type=" + enc(transactionType), null);
        // 200 and 204 (no body) both count as cancelled.
        if (r.status != 200 && r.status != 204) {
            throw failed(r);
        }
    }

    /** Product ids of the plans the partner sells through the channel. */
    public List<String> getPartnerPlans(String partner, String channel) throws RequestFailedException {
        // Same request as ensureOffer; a plan with no offering_code adds the empty string.
        Response r = send("GET", "/system/plans/type/" + enc(channel) + "?partner=" + enc(partner), null);
        if (r.status != 200) {
            throw failed(r);
        }
        List<String> ids = new ArrayList<String>();
        JSONArray plans = r.body.optJSONArray("plans");
        for (int i = 0; plans != null && i < plans.length(); i++) {
            JSONObject p = plans.optJSONObject(i);
            if (p != null) {
                ids.add(p.optString("offering_code"));
            }
        }
        return ids;
    }

    /**
     * Checks that the partner sells the offer and gives it the partner's tag for it.
     * Returns false when the partner does not sell it.
     */
    public boolean ensureOffer(String partner, String channel, Offer offer) throws RequestFailedException {
        Response r = send("GET", "/system/plans/type/" + enc(channel) + "?partner=" + enc(partner), null);
        if (r.status != 200) {
            throw failed(r);
        }
        JSONArray plans = r.body.optJSONArray("plans");
        for (int i = 0; plans != null && i < plans.length(); i++) {
            JSONObject p = plans.optJSONObject(i);
            // The first plan whose offering_code equals the offer's resolved product id wins; its
            // id becomes the offer's tag and the search stops. When none matches, the offer is
            // left unchanged.
            if (p != null && p.optString("offering_code").equals(offer.resolveProductId())) {
                offer.setTag(p.optString("id"));
                return true;
            }
        }
        return false;
    }

    /** Buys a plan on the phone bill of the line (mdn). */
    public void purchasePartnerPlan(String productId, String mdn, String zipCode, String deviceId, String partner, String channel)
            throws RequestFailedException, UserNotEligibleException {
        partnerPurchase("/users/me/plans", productId, mdn, zipCode, deviceId, partner, channel);
    }

    /** Buys a one-time product on the phone bill of the line (mdn). */
    public void purchasePartnerConsumable(String productId, String mdn, String zipCode, String deviceId, String partner, String channel)
            throws RequestFailedException, UserNotEligibleException {
        partnerPurchase("/users/me/consumables", productId, mdn, zipCode, deviceId, partner, channel);
    }

    private void partnerPurchase(String path, String productId, String mdn, String zipCode, String deviceId, String partner,
            String channel) throws RequestFailedException, UserNotEligibleException {
        Response r;
        try {
            JSONObject body = new JSONObject();
            // The product id goes under both plan_id and product_id, so one body serves the plans
            // and the consumables paths.
            body.put("plan_id", productId);
            body.put("product_id", productId);
            body.put("mdn", mdn);
            body.put("zip_code", zipCode);
            body.put("device_id", deviceId);
            body.put("partner", partner);
            body.put("channel", channel);
            r = send("POST", path, body);
        } catch (org.json.JSONException e) {
            throw new RequestFailedException("partner purchase", e);
        }
        // Checked before the generic 200/201 test, so a refused line or account is told apart from
        // other failures.
        if (r.status == 403) {
            throw new UserNotEligibleException(r.body.optString("message"));
        }
        if (r.status != 200 && r.status != 201) {
            throw failed(r);
        }
    }
}
