/*
 * Issues two authenticated calls for one user against the entitlement service: a POST that creates
 * a plan from billing data and a GET that reads the user's entitlements. Each method builds its
 * request URL from config.getUrl(), fills the shared requestParams array with method, host, path
 * and platform name, and hands it to addAuthHeaders before sending.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 *  To create a new plan, the method sends POST {url}/users/{user_guid}/plans
 */
public class EntitlementClient extends CloudClient {

    public EntitlementClient(String hostName, String path, int port) {
        super(hostName, path, port);
    }

    /**
     * Returns null only when the JSON body can't be wrapped in a UTF-8 entity; otherwise it
     * returns whatever executePost gives back. For user "u1" the URL ends in /users/u1/plans.
     */
    public HttpResponse createPlan(BillingInfo billingInfo, String userGuid) {
        HttpResponse response = null;
        String address = config.getUrl();

        String path = address + "/users";
        StringBuilder userIdAddress = new StringBuilder(path);
        userIdAddress.append("/");
        userIdAddress.append(userGuid);

        StringBuilder newPlanAddress = new StringBuilder(userIdAddress.toString());
        newPlanAddress.append("/plans");

        HttpPost postRequest = new HttpPost(newPlanAddress.toString());

        StringEntity input;
        try {
            input = new StringEntity(billingInfo.toJson(), "UTF-8");
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            return response;
        }

        postRequest.setEntity(input);
        postRequest.setHeader("Accept", "application/json");
        postRequest.setHeader("Content-Type", "application/json; charset=utf-8");

        // A fresh seven-slot array replaces any values left by an earlier call, so the += steps
        // below start from an empty string. The signed path is rebuilt from config.getPath()
        // instead of being taken from the URL, so any change to the URL segments must be made here
        // as well.
        requestParams = new String[]{"", "", "", "", "", "", ""};
        requestParams[0] = "POST";
        requestParams[1] = config.getHostName();
        requestParams[LINE_PATH] += config.getPath();
        requestParams[LINE_PATH] += "/users";
        requestParams[LINE_PATH] += "/" + userGuid;
        requestParams[LINE_PATH] += "/plans";
        requestParams[5] = CloudUtils.getPlatformName();

        addAuthHeaders(requestParams, postRequest, getRpcToken(), null);

        response = executePost(postRequest);


        return response;
    }

    /**
     * Uses the same URL and signing steps as createPlan, with /entitlements as the last segment
     * and no body; the request goes through executeRequest with a null second argument.
     */
    public HttpResponse getEntitlements(String userGuid) {

        String address = config.getUrl();

        String path = address + "/users";
        StringBuilder userIdAddress = new StringBuilder(path);
        userIdAddress.append("/");
        userIdAddress.append(userGuid);

        StringBuilder newPlanAddress = new StringBuilder(userIdAddress.toString());
        newPlanAddress.append("/entitlements");


        HttpGet getRequest = new HttpGet(newPlanAddress.toString());

        getRequest.setHeader("Accept", "application/json");
        getRequest.setHeader("Content-Type", "application/json; charset=utf-8");


        requestParams = new String[]{"", "", "", "", "", "", ""};
        requestParams[0] = "GET";
        requestParams[1] = config.getHostName();
        requestParams[LINE_PATH] += config.getPath();
        requestParams[LINE_PATH] += "/users";
        requestParams[LINE_PATH] += "/" + userGuid;
        requestParams[LINE_PATH] += "/entitlements";
        requestParams[5] = CloudUtils.getPlatformName();

        addAuthHeaders(requestParams, getRequest, getRpcToken(), null);

        HttpResponse httpResponse = executeRequest(getRequest, null);

        return httpResponse;
    }

}
