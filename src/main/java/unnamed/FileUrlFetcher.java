/*
 * Asks the cloud server for a playable or downloadable URL for one media item and turns the reply
 * into a JSONObject or an exception. fetchFileUrl builds the request with buildFileUrl, which caps
 * the bitrate by action and current network through capBitrate, then signs and sends a GET and
 * maps the status code to a result. onResponseHeaders, gated by wantsResponseHeaders, is the only
 * writer of retryAfterSeconds apart from the reset in fetchFileUrl. maxBitrate keeps the last
 * value built into a URL so that initialize can return it.
 */
package unnamed;

import com.altarel.IMP.device.cloud.HttpClientBase;

import com.altarel.util.URL;

import android.content.Context;

import com.altarel.IMP.ui.application.App;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * Fetcher class to get the file url from cloud.
 */
public class FileUrlFetcher extends CloudClient {
    /**
     * An error body must carry every one of these keys for a 404 or 503 to count as a retry signal
     * rather than a plain failure.
     */
    private static final String[] REQUIRED_KEYS = new String[]{"type", "code", "field", "subcode", "message"};

    private long retryAfterSeconds = 0;
    /**
     * Holds -1 until buildFileUrl runs. After that it holds the bitrate used for the last URL: the
     * capped value, or the caller's value when no cap applied.
     */
    private int maxBitrate = -1;

    /**
     * Constructor.
     * @param config the config
     */
    public FileUrlFetcher(ServerObject config) {
        super(config);
    }

    /**
     * Only CLOUD_HLS on 4G and CLOUD_MP4 on Wi-Fi or 4G are limited; every other pair returns the
     * input unchanged. A non-positive input means no limit, so the cap itself is used. For
     * CLOUD_MP4 on 4G, 2000 becomes min(2000, 1400) = 1400, -1 becomes 1400, and 1000 stays 1000.
     */
    private int capBitrate(HttpClientBase.RequestType action, int maxBitrate) {
        final Context context = App.getInstance().getActivity();
        NetworkType networkType = NetworkUtils.getConnectedNetworkType(context);
        if (networkType == null) {
            networkType = NetworkType.Type_Unknown;
        }
        int cappedBitrate = maxBitrate;
        switch (action) {
            case CLOUD_HLS:
                switch (networkType) {
                    case Type_4G:
                        cappedBitrate = cappedBitrate > 0 ? Math.min(cappedBitrate, 2300) : 2300;
                        break;
                    case Type_Unknown:
                    default:
                        break;
                }
                break;
            case CLOUD_MP4:
                switch (networkType) {
                    case Type_WiFi:
                        cappedBitrate = cappedBitrate > 0 ? Math.min(cappedBitrate, 3300) : 3300;
                        break;
                    case Type_4G:
                        cappedBitrate = cappedBitrate > 0 ? Math.min(cappedBitrate, 1400) : 1400;
                        break;
                    case Type_Unknown:
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return cappedBitrate;
    }

    /**
     * Any exception while parsing, including a null or non-JSON body, yields false, as does a
     * single missing key.
     */
    private boolean hasRequiredKeys(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);

            for (String key : REQUIRED_KEYS) {
                if (!jsonObject.has(key)) {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Builds <base>/media_info/<encoded id>/url plus a query chosen by action; actions not listed
     * in the switch get no query. PC_HLS passes the caller's bitrate straight through, while
     * CLOUD_HLS and CLOUD_MP4 cap it first. For example, CLOUD_MP4 on Wi-Fi with 0 gives
     * ?delivery_type=download&max_bitrate=3300&profile=mp4_h264_aac.
     */
    public String buildFileUrl(String mediaId, HttpClientBase.RequestType action, int maxBitrate) {
        this.maxBitrate = maxBitrate;
        String address = getBaseUrl();
        String path = address + "/media_info";
        path += "/";
        path += UrlEncoder.encode(mediaId);
        path += "/";
        // build url
        String httpRequest;
        String method;

        method = "url";
        httpRequest = path + method;
        switch (action) {
            case DOWNLOAD:
            case PROGRESSIVE_DOWNLOAD:
                httpRequest += "?delivery_type=";
                // default option to download
                httpRequest += "download";
                break;
            case PC_HLS:
                httpRequest += "?delivery_type=";
                httpRequest += "hls";
                httpRequest += "&profile=";
                httpRequest += "mp4_h264_aac";
                if (maxBitrate > 0) {
                    httpRequest += "&max_bitrate=";
                    httpRequest += maxBitrate;
                }
                break;
            case CLOUD_HLS:
                httpRequest += "?delivery_type=";
                httpRequest += "hls";
                maxBitrate = capBitrate(action, maxBitrate);
                if (maxBitrate > 0) {
                    httpRequest += "&max_bitrate=";
                    httpRequest += maxBitrate;
                }
                break;
            case CLOUD_MP4:
                httpRequest += "?delivery_type=";
                // default option to download
                httpRequest += "download";
                maxBitrate = capBitrate(action, maxBitrate);
                if (maxBitrate > 0) {
                    httpRequest += "&max_bitrate=";
                    httpRequest += maxBitrate;
                }
                httpRequest += "&profile=";
                httpRequest += "mp4_h264_aac";
                break;
            case DOWNLOAD_CLOUD_MP4:
                httpRequest += "?delivery_type=";
                // default option to download
                httpRequest += "download";
                httpRequest += "&profile=";
                httpRequest += "mp4_h264_aac";
                break;
            default:
                break;
        }
        // The target parameter is joined with & or ? depending on whether a query already exists,
        // so it also works for actions that added none.
        if (AppConfig.chromecastMode && ChromeController.getInstance().isPlaybackActive()) {
            // if we are currently playing through the Chromecast, then ask
            // the server for the transcoding for Chromecast.
            if (httpRequest.contains("?"))
                httpRequest += "&";
            else
                httpRequest += "?";
            httpRequest += "target=";
            httpRequest += "chromecast";
        }
        // Stores the possibly capped value in place of the raw value set on entry, so initialize
        // reports what was actually requested.
        this.maxBitrate = maxBitrate;
        return httpRequest;
    }

    /**
     * Gets the file url from server.
     * @param request     the request parameters
     * @param context     the context
     * @param rpcToken    the rpc token
     * @return the server's JSON response
     * @throws Exception the exception
     */
    public JSONObject fetchFileUrl(TaskParams request, HttpContext context, String rpcToken) throws Exception {
        String mediaId = request.mediaItem.getMediaId();
        String publicHashKey = request.mediaItem.getDeviceId();
        // The TaskParams code field carries the maximum bitrate for this request.
        int maxBitrate = request.code;
        HttpClientBase.RequestType action = request.action;

        // Cleared before sending so that a value from an earlier 503 can't leak into this call's
        // RetryAfterException.
        retryAfterSeconds = 0;
        String httpRequest = buildFileUrl(mediaId, action, maxBitrate);
        AppLog.verbose("RP-CloudDevice", "getFileUrlFromServer: httpRequest = " + httpRequest);
        HttpGet get = new HttpGet(httpRequest);

        URL url = new URL(httpRequest);

        requestParams[0] = "GET";
        // The URL path contains the encoded media id, but the signing string gets the decoded
        // form; the query is signed exactly as built.
        requestParams[LINE_PATH] = UrlDecoder.decode(url.getPath());
        requestParams[LINE_QUERY] = url.getQuery();
        AppLog.verbose("RP-CloudDevice", "getFileUrlFromServer: mStringToSign[LINE_PATH]:" + requestParams[LINE_PATH]);
        AppLog.verbose("RP-CloudDevice", "getFileUrlFromServer: mStringToSign[LINE_QUERY]:" + requestParams[LINE_QUERY]);
        addAuthHeaders(requestParams, get, rpcToken, publicHashKey);
        String json = executeToString(get, context, rpcToken, true);
        int responseStatus = getStatusCode2();
        AppLog.debug("RP-CloudDevice", "getFileUrlFromServer: response status: " + responseStatus);

        JSONObject response = null;
        // A 400 or 406 for CLOUD_MP4 is raised as HttpStatusException so the caller sees the exact
        // status code.
        if (action == HttpClientBase.RequestType.CLOUD_MP4 && (responseStatus == 406 || responseStatus == 400)) {
            throw new HttpStatusException(responseStatus);
        } else if (action == HttpClientBase.RequestType.CLOUD_MP4 && (responseStatus == 404 || responseStatus == 503 || responseStatus == 412 || responseStatus == 500 || responseStatus == 501)) {
            // Resort to HLS if we don't have progressive download available.
            // When Chromecasting, raise an error instead.
            if (AppConfig.chromecastMode && ChromeController.getInstance().isPlaybackActive()) {
                AppLog.warning("RP-CloudDevice", "Progressive download not ready: " + responseStatus + ". Raising error because we are Chromecasting.");
                throw new RetryAfterException();
            } else {
                AppLog.warning("RP-CloudDevice", "Progressive download not ready: " + responseStatus + ". Retrying with HLS.");
                // This changes the caller's TaskParams, which keeps the HLS action after return.
                // The recursive call can't loop, because CLOUD_HLS matches neither CLOUD_MP4
                // branch.
                request.action = HttpClientBase.RequestType.CLOUD_HLS;
                return fetchFileUrl(request, context, rpcToken);
            }
        } else if (responseStatus == 503 || responseStatus == 404) {
            // retryAfterSeconds stays 0 unless onResponseHeaders found the header. Headers are
            // collected only for a 503.
            if (hasRequiredKeys(json)) {
                // Only non-CLOUD_MP4 actions reach this branch, since CLOUD_MP4 404 and 503
                // responses were handled above. A 404 therefore always yields a delay of 0.
                throw new RetryAfterException(retryAfterSeconds);
            } else {
                throw new HttpException("getFileUrlFromServer failed with HTTP status: " + responseStatus);
            }
        } else if (responseStatus == 412) {
            // A 412 is recorded as the last error but not thrown. Control falls through to the
            // block below, and the error body is parsed and returned the same way as a 200.
            setLastError(CloudErrors.createError(400000, responseStatus, null, json));
        } else if (responseStatus != 200) {
            throw new HttpException("getFileUrlFromServer failed with HTTP status: " + responseStatus);
        }
        {

            AppLog.verbose("RP-CloudDevice", "getFileUrlFromServer: response: " + json);
            // Runs only for 200 and 412; a body that isn't valid JSON makes the constructor throw
            // out of fetchFileUrl.
            response = new JSONObject(json);
        }
        return response;
    }

    @Override
    protected void onResponseHeaders(Header[] headers) {
        // Get retry-after value
        if (headers == null) {
            return;
        }
        // Only the first header named exactly Retry-After is read, and its value must be whole
        // seconds for Long.valueOf to parse it.
        for (Header header : headers) {
            if ("Retry-After".equals(header.getName())) {
                retryAfterSeconds = Long.valueOf(header.getValue());
                return;
            }
        }
    }

    @Override
    protected boolean wantsResponseHeaders() {
        return 503 == getStatusCode2();
    }

    /**
     * Returns the bitrate left by the last buildFileUrl call, or -1 if none has run; it sets
     * nothing up.
     */
    public int initialize() {
        return maxBitrate;
    }
}
