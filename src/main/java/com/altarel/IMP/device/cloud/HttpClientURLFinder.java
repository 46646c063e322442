/*
 * Builds signed GET requests that ask a media server for a file's playback URL, and returns the
 * parsed JSON reply. fetchFileUrl calls buildFileUrl, which caps the bitrate through limitBitrate
 * and stores it for getMaxBitrate. fetchFileUrl then fills the shared string-to-sign, adds
 * headers, sends the request, and maps the status code to a result, one retry with another
 * delivery type, or an exception. handleResponseHeaders records a Retry-After value in retryAfter,
 * which fetchFileUrl clears before each request and passes into HlsNotReadyException. Checked
 * exceptions leave the public methods undeclared through sneakyThrow.
 */
package com.altarel.IMP.device.cloud;

import com.altarel.IMP.chromecast.ChromecastManager;
import com.altarel.IMP.data.DeviceData;
import com.altarel.IMP.ui.application.App;
import com.altarel.util.Connectivity;
import com.altarel.util.FeatureFlags;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

final public class HttpClientURLFinder extends HttpClientBase
{
    /**
     * An error body must contain all of these keys before a 404 or 503 counts as not-ready rather
     * than as a plain failure.
     */
    static final private String[] ERROR_FIELDS = { "type", "code", "field", "subcode", "message" };

    public static class HlsNotReadyException extends Exception {
        /**
         * Holds the retryAfter value read from the response; 0 when no retry time is known.
         */
        private long mRetryTime;

/**
 * 注释;//hls还没准备好
 */
        public HlsNotReadyException(long retryTime)
        {
            mRetryTime = retryTime;
        }

        public HlsNotReadyException()
        {
            // no retry time known
            mRetryTime = 0;
        }

        public long getRetryTime()
        {
            return mRetryTime;
        }

        private static final long serialVersionUID = -8168796657513843249L;
    }

    /**
     * Exception thrown when there's no matching streaming profile found.
     */
    public static class NoMatchingProfileException extends Exception
    {
        public NoMatchingProfileException(int statusCode)
        {
            mStatusCode = statusCode;
        }

        public int getStatusCode()
        {
            return mStatusCode;
        }

        /**
         * The HTTP status that made the server reject the profile. When fetchFileUrl throws this
         * exception, it is 400 or 406.
         */
        private int mStatusCode;

        private static final long serialVersionUID = -8199706437690305719L;
    }

    /**
     * The last bitrate chosen by buildFileUrl after limitBitrate. It is -1 until the first call;
     * afterwards -1 or 0 means no cap was sent.
     */
    private int maxBitrate = -1;

    public HttpClientURLFinder(DeviceData deviceData){
        super(deviceData);
    }

/**
 * 注释;//获取最大配额
 */
    public int getMaxBitrate() {
        return maxBitrate;
    }

/**
 * 注释;//创建文件的url
 */
    public String buildFileUrl(String fileId, RequestType type, int maxBitrate)
    {
        try {
            // Path prefix by request type: /v3 for CLOUD_HLS_PD, the web library path for PC_HLS,
            // and /v1 for every other type.
            String prefix = "/v1";
            if (type == RequestType.CLOUD_HLS_PD)
            {
                prefix = "/v3";
            }
            else if (type == RequestType.PC_HLS)
            {
                prefix = "/webapi/library/1";
            }

            // The capped value replaces the parameter, so the query below and getMaxBitrate see
            // the same number. For example, a CLOUD_MP4 request for 5000 on WiFi becomes 3300.
            maxBitrate = limitBitrate(type, maxBitrate);
            this.maxBitrate = maxBitrate;

            String serverUrl = getServerUrl() + prefix;
            // The file id is URL-encoded as a single path segment, giving
            // server/v1/media_info/<id>/url before any query is added.
            String httpRequest = serverUrl + "/media_info" + "/"
                    + URLEncoder.encode(fileId,"UTF-8") + "/" + "url";
            // Each case sets delivery_type and adds max_bitrate only when it is positive, so -1 or
            // 0 sends no cap. PC_HLS, CLOUD_MP4 and DOWNLOAD_CLOUD_MP4 also request the
            // mp4_h264_aac profile. A type with no case here leaves the URL without a query.
            switch (type)
            {
                case DOWNLOAD: 		// fall through
                case PROGRESSIVE_DOWNLOAD:
                    httpRequest += "?delivery_type=" + "download";
                    if (maxBitrate > 0) {
                        httpRequest += "&max_bitrate=" + maxBitrate;
                    }
                    break;
                case CLOUD_HLS:
                    httpRequest += "?delivery_type=" + "hls";
                    if (maxBitrate > 0) {
                        httpRequest += "&max_bitrate=" + maxBitrate;
                    }
                    break;
                case CLOUD_HLS_PD:
                    httpRequest += "?delivery_type=" + "hls_pd";
                    if (maxBitrate > 0) {
                        httpRequest += "&max_bitrate=" + maxBitrate;
                    }
                    break;
                case PC_HLS:
                    httpRequest += "?delivery_type=" + "hls";
                    if (maxBitrate > 0) {
                        httpRequest += "&max_bitrate=" + maxBitrate;
                    }
                    httpRequest += "&profile=" + "mp4_h264_aac";
                    break;
                case CLOUD_MP4:
                    httpRequest += "?delivery_type=" + "download";
                    if (maxBitrate > 0) {
                        httpRequest += "&max_bitrate=" + maxBitrate;
                    }
                    httpRequest += "&profile=" + "mp4_h264_aac";
                    break;
                case DOWNLOAD_CLOUD_MP4:
                    httpRequest += "?delivery_type=" + "download";
                    if (maxBitrate > 0) {
                        httpRequest += "&max_bitrate=" + maxBitrate;
                    }
                    httpRequest += "&profile=" + "mp4_h264_aac";
                    break;

            }

            // While casting, target=chromecast is appended, joined with & when a case above
            // started a query and with ? when none did.
            if (FeatureFlags.chromecastEnabled && ChromecastManager.getInstance().isCasting()) {
                // We're Chromecasting, add the "target=chromecast" param
                if (httpRequest.contains("?")) {
                    httpRequest += "&";
                } else {
                    httpRequest += "?";
                }
                httpRequest += "target=" + "chromecast";
            }

            return httpRequest;
        } catch (Throwable t) {
            // Rethrows the original Throwable without wrapping, checked or not, such as the
            // UnsupportedEncodingException that URLEncoder.encode declares.
            throw sneakyThrow(t);
        }
    }

/**
 * 注释;//带宽限制
 */
    private int limitBitrate(RequestType reqType, int bitrate) {

        // When the cast session allows unlimited bitrate, -1 removes any cap, which also drops
        // max_bitrate from the URL.
        if (FeatureFlags.chromecastEnabled && ChromecastManager.getInstance().isBitrateUnlimited()) {
            bitrate = -1;
        }
        else {
            Connectivity.NetworkTypeFamily netType = Connectivity.getNetworkFamily(App.getInstance().getAppContext());
            // A null network family is treated as unknown, so the enum switches below, which would
            // throw on null, fall through to their default paths.
            if (netType == null) {
                netType = Connectivity.NetworkTypeFamily.Type_Unknown;
            }

            // A cap only lowers a positive request or fills in a missing one. CLOUD_MP4 gets 3300
            // on WiFi and 1400 on 4G, the download types get 900 on low-end devices, and CLOUD_HLS
            // gets 2300 on 4G. For example, CLOUD_HLS at 4000 on 4G returns 2300, while at 1000 it
            // stays 1000. Other types and networks keep the value as passed.
            switch (reqType) {
                case CLOUD_MP4:
                    switch (netType) {
                        case Type_WiFi: {
                            if (bitrate > 0) {
                                bitrate = Math.min(bitrate, 3300);
                            } else {
                                bitrate = 3300;
                            }
                            break;
                        }
                        case Type_4G: {
                            if (bitrate > 0) {
                                bitrate = Math.min(bitrate, 1400);
                            } else {
                                bitrate = 1400;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
				case DOWNLOAD_CLOUD_MP4: // fall through
                case DOWNLOAD: 			 // fall through
                case PROGRESSIVE_DOWNLOAD:
                    if (FeatureFlags.isLowEndDevice()) {
                        if (bitrate > 0) {
                            bitrate = Math.min(bitrate, 900);
                        } else {
                            bitrate = 900;
                        }
                    }
                    break;
                case CLOUD_HLS:
                    switch (netType) {
                        case Type_4G: {
                            if (bitrate > 0) {
                                bitrate = Math.min(bitrate, 2300);
                            } else {
                                bitrate = 2300;
                            }
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return bitrate;
    }

/**
 * 注释;//从服务器取得url信息
 */
    public JSONObject fetchFileUrl (FileUrlRequest req, HttpContext context, String authHeaderString, boolean allowFallback)
    {
        try {
            String fileId = req.entry.getId();
            String userToken = req.entry.getOwner().getToken();
            RequestType type = req.requestType;
            int maxBitrate = req.maxBitrate;
            // Cleared so that a Retry-After from an earlier response cannot carry over into this
            // request's HlsNotReadyException.
            retryAfter = 0L;
            String httpRequest = buildFileUrl(fileId, type, maxBitrate);
            Logger.verbose("RP-Cloud", "getFileUrlFromServer: httpRequest = " + httpRequest);

            HttpGet get = new HttpGet(httpRequest);

            // populate the string to sign:
            URL url = new URL(httpRequest);
            // Slot 0 holds the method, slot 2 the decoded path and slot 3 the raw query.
            // addHeaders receives the array, so these slots must be set before it runs.
            mStringToSign[0] = "GET";
            mStringToSign[2] = URLDecoder.decode(url.getPath(), "UTF-8");
            mStringToSign[3] = url.getQuery();
            Logger.verbose("RP-Cloud", "getFileUrlFromServer: mStringToSign[LINE_PATH]:"
                    + mStringToSign[2]);
            Logger.verbose("RP-Cloud", "getFileUrlFromServer: mStringToSign[LINE_QUERY]:"
                    + mStringToSign[3]);

            addHeaders(mStringToSign, get, authHeaderString, userToken);

            // getStatusCode is read only after sendRequest, so the code checked below belongs to
            // this request.
            String jsonString = sendRequest(get, context, authHeaderString, true);

            int statusCode = getStatusCode();

            Logger.debug("RP-Cloud", "getFileUrlFromServer: response status: " + statusCode);

            // Statuses are checked in order. A rejected CLOUD_MP4 profile (400 or 406) always
            // throws, even when fallback is off.
            if (type == RequestType.CLOUD_MP4 &&
                    (statusCode == HttpStatus.SC_NOT_ACCEPTABLE || statusCode == HttpStatus.SC_BAD_REQUEST)) {
                // throw an exception with the status code
                throw new NoMatchingProfileException(statusCode);
            }
            else if (allowFallback && type == RequestType.CLOUD_HLS &&
                    (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE || statusCode == HttpStatus.SC_NOT_FOUND))
            {
                // the retry passes allowFallback = false, so this recurses at most once
                Logger.warn("RP-Cloud", "HLS not ready: " + statusCode + ". Retrying with PD.");

                // fallback to PD
                req.requestType = RequestType.CLOUD_MP4;
                // req now carries CLOUD_MP4, so after the call the caller's request object holds
                // the type the returned URL belongs to.
                return fetchFileUrl(req, context, authHeaderString, false);
            }
            else if (allowFallback && type == RequestType.CLOUD_MP4 &&
                    (statusCode == 404 || statusCode == 503 || statusCode == HttpStatus.SC_PRECONDITION_FAILED || statusCode == 500 || statusCode == 501))
            {
                // While casting, this path does not switch to HLS; the failure becomes an
                // HlsNotReadyException with no retry time.
                if (FeatureFlags.chromecastEnabled && ChromecastManager.getInstance().isCasting()) {
                    Logger.warn("RP-Cloud", "PD not ready: " + statusCode + ". Raising error because we are Chromecasting.");
                    // we are Chromecasting. Don't fallback to hls. Raise the error instead
                    throw new HlsNotReadyException();
                }
                else {
                    Logger.warn("RP-Cloud", "PD not ready: " + statusCode + ". Retrying with HLS.");
                    // fallback to HLS
                    req.requestType = RequestType.CLOUD_HLS;
                    return fetchFileUrl(req, context, authHeaderString, false);
                }
            }
            else if (statusCode == 404 || statusCode == 503)
            {
                // Reached for 404 or 503 when fallback is off or the type has no fallback. A body
                // holding every ERROR_FIELDS key means the file is not ready yet and carries
                // retryAfter; any other body is a plain HTTP failure.
                if (hasRequiredFields(jsonString)) {
                    throw new HlsNotReadyException(retryAfter);
                }
                throw new HttpException("getFileUrlFromServer failed with HTTP status: " + statusCode);
            }
            else if (statusCode == 412){
                // A 412 goes to handleError with the last response; if that call returns, the body
                // is parsed below like a success.
                handleError(CloudError.create(statusCode, null, getLastResponse()));
            }
            else if (statusCode != HttpStatus.SC_OK)
            {
                throw new HttpException("getFileUrlFromServer failed with HTTP status: " + statusCode);
            }
            Logger.verbose("RP-Cloud", "getFileUrlFromServer: response: " + jsonString);
            // A body that is not a JSON object throws JSONException, which the catch below
            // rethrows unchanged.
            return new JSONObject(jsonString);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    protected void handleResponseHeaders(Header[] headers) {
        if (headers != null) {
            for (Header header : headers) {
                if ("Retry-After".equalsIgnoreCase(header.getName())) {
                    // The first Retry-After header wins; header names are case-insensitive.
                    retryAfter = Long.valueOf(header.getValue());
                    return;
                }
            }
        }
    }

    @Override
    protected boolean shouldRetry() {
        // Asks for a retry only when the last status was 503 Service Unavailable.
        return HttpStatus.SC_SERVICE_UNAVAILABLE == getStatusCode();
    }

    /**
     * True only if the body parses as a JSON object holding every key in ERROR_FIELDS. A body
     * missing message, or one that is not JSON at all, gives false.
     */
    private boolean hasRequiredFields(String jsonString) {
        boolean hasFields = false;
        try {
            JSONObject respObject = new JSONObject(jsonString);
            hasFields = true;
            for (String field : ERROR_FIELDS) {
                if (!respObject.has(field)) {
                    hasFields = false;
                    break;
                }
            }
        } catch (Exception e) {
            // not parsable as JSON: fields are missing
        }

        return hasFields;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception is thrown as is. Callers
        // write throw sneakyThrow(t) only to satisfy the compiler; no value is ever returned.
        throw (T) thrown;
    }
}
