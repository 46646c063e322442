/*
 * Tells the transcoding service to end a playback session with a signed GET to
 * /transcode/stopsession?sid=<sid>, and records errors and the status code on the client. Unlike
 * the other paths, this one has no config.getPath() prefix, and the token comes from CloudDevice2
 * rather than from this client.
 */
package unnamed;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class StopSessionClient extends CloudClient {
    /**
     * Instantiates a new stop session client.
     * @param serverConfig the server config
     */
    public StopSessionClient(ServerObject serverConfig) {
        super(serverConfig);
    }

    /**
     * Stop session.
     */
    public HttpResponse stopSession(String sid, String publicHashKey) {
        HttpResponse response = null;
        try {
            requestParams[0] = "GET";
            requestParams[LINE_PATH] = "/transcode";
            requestParams[LINE_PATH] += "/stopsession";

            //query string
            requestParams[LINE_QUERY] = "sid";
            requestParams[LINE_QUERY] += "=";
            requestParams[LINE_QUERY] += sid;

            // The signed query is the same sid=<sid> string that is placed in the URL.
            String url = config.getAddress() + requestParams[LINE_PATH] + "?" + requestParams[LINE_QUERY];
            AppLog.debug("RP-CloudDevice", "stopSession url : " + url);
            HttpGet request = new HttpGet(url);
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-Type", "application/json; charset=utf-8");

            String rpcToken = CloudDevice2.getRpcToken();
            addAuthHeaders(requestParams, request, rpcToken, publicHashKey);

            response = super.execute(request);
        } catch (Exception ex) {
            AppLog.error("RP-CloudDevice", "stopSession Exception " + ex.getMessage());
            setLastError(ex);

        }

        // The status is reset to -1 first, so it stays -1 when sending threw or the response had
        // no entity.
        int httpStatus = -1;
        setStatusCode(httpStatus);
        if (response != null) {
            HttpEntity entity = response.getEntity();

            if (entity != null) {
                try {
                    httpStatus = response.getStatusLine().getStatusCode();

                    // The body is read and discarded, so the returned response has its content
                    // already consumed.
                    EntityUtils.toString(entity, "UTF-8");
                    setStatusCode(httpStatus);

                    if (httpStatus != 200) {
                        setLastError(new Exception("error while sending stop playback session"));
                    }

                    entity.consumeContent();
                } catch (IOException e) {
                    AppLog.error("stopSession : IOException:", "" + e);
                    setLastError(e);
                }
            }
        }
        // The response is returned even for a non-200 status; it is null only when sending threw
        // or execute returned null.
        return response;
    }
}
