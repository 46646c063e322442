/*
 * Sends two authenticated requests about one sender's share of a media item, both on <config
 * path>/media_info/<id>/share/senders/<sender>/me: a DELETE that removes the share and a POST that
 * marks it viewed. Each method writes the method and path into the inherited requestParams, signs
 * with addAuthHeaders, executes the request and drains the response body. Both methods return null
 * on every path, so callers learn of failures only through setLastError.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class MediaSenderClient extends CloudClient {

    public MediaSenderClient(ServerObject config) {
        super(config);
    }

    /**
     * Only slot 0 and the LINE_PATH slot are rewritten; the other requestParams slots keep
     * whatever the base class or an earlier call left. The URL is the address plus this same
     * string, so the signed path and the requested path always match.
     */
    public String deleteSenderShare(String mediaID, String senderID) {
        final String address = config.getAddress();
        requestParams[0] = "DELETE";
        requestParams[LINE_PATH] = config.getPath();
        requestParams[LINE_PATH] += "/media_info";
        requestParams[LINE_PATH] += "/" + mediaID;
        requestParams[LINE_PATH] += "/share";
        requestParams[LINE_PATH] += "/senders";
        requestParams[LINE_PATH] += "/" + senderID;
        requestParams[LINE_PATH] += "/me";

        final String url = address + this.requestParams[LINE_PATH];
        final HttpDelete httpRequest = new HttpDelete(url);
        HttpResponse httpResponse;

        try {
            httpRequest.setHeader("Accept", "application/json");

            // A -1 from addAuthHeaders means signing failed, and the request is then never sent.
            if (addAuthHeaders(requestParams, httpRequest, getRpcToken(), null) == -1) {
                setLastError(new Exception("update sender Authorization failed!"));
                return null;
            }

            httpResponse = super.execute(httpRequest);

            if (httpResponse == null) {
                return null;
            }

            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // Any status above 204, including redirects, is recorded as an error, but the method
            // still goes on to drain the body.
            if (statusCode > 204) {
                setLastError(new Exception("update sender recipient Status code: " + statusCode));
            }

        } catch (UnsupportedEncodingException e) {
            setLastError(e);
            return null;
        } catch (ClientProtocolException e) {
            setLastError(e);
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            setLastError(e);
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            setLastError(e);
            return null;
        }

        // httpResponse is non-null here, because every failure path above has already returned.
        // Consuming the entity releases the connection, and any error while doing so is ignored.
        try {
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                entity.consumeContent();
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Follows the same path and flow as deleteSenderShare, but as a POST whose body is
     * {"viewed":"true"}, with the flag sent as a string.
     */
    public String markViewed(String mediaID, String senderID) {
        final String address = config.getAddress();
        requestParams[0] = "POST";
        requestParams[LINE_PATH] = config.getPath();
        requestParams[LINE_PATH] += "/media_info";
        requestParams[LINE_PATH] += "/" + mediaID;
        requestParams[LINE_PATH] += "/share";
        requestParams[LINE_PATH] += "/senders";
        requestParams[LINE_PATH] += "/" + senderID;
        requestParams[LINE_PATH] += "/me";

        final String url = address + this.requestParams[LINE_PATH];
        final HttpPost httpRequest = new HttpPost(url);
        HttpResponse httpResponse;

        try {
            httpRequest.setHeader("Accept", "application/json");
            httpRequest.setHeader("Content-Type", "application/json; charset=utf-8");

            if (addAuthHeaders(requestParams, httpRequest, getRpcToken(), null) == -1) {
                setLastError(new Exception("Authorization failed!"));
                return null;
            }

            // addAuthHeaders has already run at this point, so the request carried no body when it
            // was signed.
            final JSONObject jobj = new JSONObject();
            jobj.put("viewed", "true");
            httpRequest.setEntity(new StringEntity(jobj.toString(), "UTF-8"));

            httpResponse = super.execute(httpRequest);

            if (httpResponse == null) {
                return null;
            }

            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // As in deleteSenderShare, a status above 204 only sets the last error; the result is
            // still null.
            if (statusCode > 204) {
                setLastError(new Exception("deleteCollection Status code: " + statusCode));
            }

        } catch (UnsupportedEncodingException e) {
            setLastError(e);
            return null;
        } catch (ClientProtocolException e) {
            setLastError(e);
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            setLastError(e);
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            setLastError(e);
            return null;
        }

        try {
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                entity.consumeContent();
            }
        } catch (Exception e) {
        }

        return null;
    }

}
