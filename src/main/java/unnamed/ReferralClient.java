/*
 * Posts a list of referrals with a message to <config path>/users/<id>/referrals and parses the
 * reply into contact referrals. sendReferrals must fill requestParams through initialize before
 * calling createPost, because applyHeaders signs the request from those values. ReferralJsonParser
 * builds the outgoing payload and also parses the reply.
 */
package unnamed;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

public class ReferralClient extends CloudClient {
    private String userId = null;
    private ReferralJsonParser serializer = new ReferralJsonParser();

    /**
     * The second argument is kept as the user id that forms the referrals path.
     */
    public ReferralClient(ServerObject config, String authToken) {
        super(config);
        userId = authToken;
    }

    /**
     * All headers, including the auth headers, are set before the entity is attached, so signing
     * sees no body.
     */
    private HttpPost createPost(List<Referral> referrals, String iMsg) throws UnsupportedEncodingException {
        HttpPost request = new HttpPost(resetHeaders());
        applyHeaders(request);
        String content = serializer.toJsonPayload(referrals, iMsg);
        request.setEntity(new StringEntity(content, "UTF-8"));
        if (AppLog.isLoggable("RP-Referral", Log.VERBOSE)) {
            logRequest(request, content);
        }
        return request;
    }

    private void logRequest(HttpPost request, String content) {
        AppLog.verbose("RP-Referral", "Request URL: " + request.getURI().toString());
        // Only header names are logged, not their values.
        for (Header header : request.getAllHeaders()) {
            AppLog.verbose("RP-Referral", "Header -> " + header.getName());
        }
        AppLog.verbose("RP-Referral", "Request body: " + content);
    }

    private void applyHeaders(HttpRequestBase request) {
        request.setHeader("User-Agent", "com.example.android_PostJson2");
        request.setHeader("Accept", "application/json");
        request.setHeader("Content-Type", "application/json; charset=utf-8");
        addAuthHeaders(requestParams, request, getRpcToken(), null);
    }

    /**
     * The query slot is cleared so that a value left by an earlier request isn't signed.
     */
    private void initialize() {
        requestParams[0] = "POST";
        requestParams[LINE_PATH] = buildReferralsPath();
        requestParams[LINE_QUERY] = "";
    }

    private String resetHeaders() {
        return config.getAddress() + buildReferralsPath();
    }

    private String buildReferralsPath() {
        return (config.getPath() + "/users/" + userId + "/referrals");
    }

    public List<ContactReferral> sendReferrals(List<Referral> referrals, String message, HttpContext httpContext, String rpc) throws UnsupportedEncodingException {
        initialize();
        HttpPost request = createPost(referrals, message);
        String response = executeToString(request, httpContext, rpc, true);
        if (AppLog.isLoggable("RP-Referral", Log.VERBOSE)) {
            AppLog.verbose("RP-Referral", "Answer: " + response);
        }
        // A null reply from executeToString gives null rather than an empty list.
        return response != null ? serializer.parseReferrals(response) : null;
    }
}
