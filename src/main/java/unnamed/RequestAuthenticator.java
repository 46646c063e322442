/*
 * Decides whether a media server HTTP request is authenticated, and builds the signed URLs that
 * generateSecureUrl hands out. authenticate picks one of two schemes: ts and tk query parameters
 * are checked by recomputing the token with buildSecureUrl, otherwise an Authorization header is
 * checked against computeToken using the ServerID and Date headers. Both tokens hash a canonical
 * string ending with an identity and the string from EncodedStringTable, and every outcome is
 * returned as an AuthResult.
 */
package unnamed;

import com.altarel.util.URL;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class RequestAuthenticator
{
    private AuthResult authenticateSecureToken(HttpServletRequest request, String ts, String timeToken)
    {
        AuthResult res;
        long timestamp;
        URL full;
        String remoteAddr;
        
        timestamp = Long.parseLong(ts);
        // Accepts timestamps within 86,400,000 ms (24 hours) either side of the local clock; a ts
        // that is not a number throws, and authenticate turns that into a failure.
        if (Math.abs(timestamp - System.currentTimeMillis()) <= 86400000L) {
            // the token is bound to the address of the connected client
            remoteAddr = request.getRemoteAddr();
            AppLog.info("RP-ChromeCast", "Request from chromecast ip (getRemoteAddress): " + remoteAddr);
            
            if (!isIpAddress(remoteAddr)) {
                AppLog.info("RP-ChromeCast", remoteAddr);
            }
            
            full = new URL(request.getRequestURL().append("?").append(request.getQueryString()).toString());
            AppLog.info("RP-ChromeCast", "isSecureToken url: " + full.getPath());
            full.getQueryParams().remove("tk");
            
            // The recomputed token uses the local device id as guid and the connecting address as
            // ip, so a URL verifies only if it was generated with those same values; a null result
            // throws and also ends as a failure.
            full = buildSecureUrl(full, DeviceInfo.getDeviceId(), remoteAddr, Long.parseLong(ts));
            if (full.getQueryParams().get("tk").equals(timeToken)) {
                res = new AuthResult(this, true, null);
            }
            else {
                res = new AuthResult(this, false, null);
            }
        }
        else {
            res = new AuthResult(this, false, "Authentication refused because timestamp is expired");
        }

        return res;
    }

    public static URL generateSecureUrl(URL url, String guid) {
        String ip = ChromeController.getInstance().getCurrentDevice().getAddress().getHostAddress();

        AppLog.info("RP-ChromeCast", "Generating secure URL for chromecast: " + ip);

        return buildSecureUrl(url, guid, ip, DeviceTimeKeeper.getInstance().getDeviceTime(guid));
    }

    private static URL buildSecureUrl(URL url, String guid, String ip, long ts) {
        StringBuffer buff;
        URL full;
        String value;
        String params;

        // Keys are sorted so the token does not depend on parameter order, and tk and ts are left
        // out: path /x with a=1, b=2, ts=5 gives "/x?a=1&b=2", and with only tk and ts it gives
        // "/x?".
        ArrayList<String> keys = new ArrayList<String>(url.getQueryParams().keySet());
        Collections.sort(keys);
        buff = new StringBuffer(url.getPath());
        buff.append("?");
        boolean first = true;
        for (String key : keys) {
            if (key.equals("tk") || key.equals("ts")) {
                continue;
            }
            if (first) {
                buff.append(key).append("=").append(URLEncoder.encode(url.getQueryParam(key)));
                first = false;
            } else {
                buff.append("&").append(key).append("=").append(URLEncoder.encode(url.getQueryParam(key)));
            }
        }

        String deviceIdentifier = getDeviceIdentifier();
        String string = EncodedStringTable.getString();

        // The hashed input is ip, timestamp, guid, the canonical path and query, the device
        // identifier and the string from EncodedStringTable, joined without separators.
        params = ip + ts + guid + buff + deviceIdentifier + string;
        try {
            // The ts and tk pair is appended to the original spec with "&"; any failure is logged
            // and returns null.
            value = "&ts=" + ts + "&tk=" + CloudClient.sha1Base64(params);
            full = new URL(url.getSpec() + value);
        }
        catch (Exception e) {
            AppLog.error("RP-ChromeCast", "Failed to create secureToken");
            full = null;
        }
        return full;
    }

    private static String getDeviceIdentifier() {
        // signed-in users use the cloud device id, others the local device id
        String deviceGuid = LibraryUtils.isCloudSignedIn() ? CloudDevice2.getCurrentUserId() : DeviceInfo.getDeviceId();

        return deviceGuid;
    }

    private String computeToken(HttpServletRequest request, String date, String serverId, boolean rpd) throws java.security.NoSuchAlgorithmException, java.io.UnsupportedEncodingException
    {
        // The path is decoded but the query is appended as received, so the client must hash the
        // same mix.
        String url = UrlDecoder.decode(request.getRequestURI()); 
        String query = request.getQueryString();
        
        //reconstruct uri
        if (query != null && !query.isEmpty())
            url += "?" + query;

        String strToHash = date + serverId + url + CloudDevice2.getCurrentUserId() + EncodedStringTable.getString();
        // With rpd the result carries the "RPDToken " prefix, so such a header must be that
        // prefix, one space, then the hash, because authenticate compares the whole header.
        strToHash = rpd ? "RPDToken " + CloudClient.sha1Base64(strToHash) : CloudClient.sha1Base64(strToHash);

        return strToHash;
    }

    private boolean isIpAddress(String address)
    {
        boolean isIp;
        if (address == null || address.isEmpty())
            isIp = false;
        else {
            Pattern ipPatter = Pattern.compile("([0-9]{1,3}\\.){3}[0-9]{1,3}");
            isIp = ipPatter.matcher(address).matches();
        }
        return isIp;
    }

    private boolean isProtectedPath(HttpServletRequest request)
	{
		// Every path except /ping and /status is protected, including a null path info.
		String pathInfo = request.getPathInfo();
		final boolean isPingOrStatus = "/ping".equals(pathInfo) || "/status".equals(pathInfo);
		return (!isPingOrStatus);
	}


    public boolean isPingOrStatus(HttpServletRequest request) {
        return !isProtectedPath(request);
    }

    public boolean isMediaPath(HttpServletRequest request) {
        String pathInfo = request.getPathInfo();
        return "/subtitles".equals(pathInfo) || "/speedtest".equals(pathInfo) || "/image".equals(pathInfo) || "/download".equals(pathInfo);
    }

    public AuthResult authenticate(HttpServletRequest request)
	{
        AuthResult res;
        try {
            String authToken = request.getHeader("Authorization");
            String ts = request.getParameter("ts"); // timestamp
            String timeToken = request.getParameter("tk"); // token

            // The ts/tk scheme takes priority whenever both parameters are present, even if an
            // Authorization header is also sent.
            if (timeToken != null && ts != null) {
                res = authenticateSecureToken(request, ts, timeToken);
            }
            else if (authToken != null && LibraryUtils.getCurrentUserGuid() != null) {
                String serverId = request.getHeader("ServerID");
                String device = DeviceInfo.getDeviceId();
                String dateHeader = request.getHeader("Date");

                // The ServerID header must equal this device's id, and the Date header must be
                // present.
                if (serverId != null && device != null && dateHeader != null && device.equals(serverId)) {
                    // Locale.US lets the English day and month names of an HTTP date parse under
                    // any device locale.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                    Date dateToValidate = dateFormat.parse(dateHeader);
                    Date now = new Date();

                    long fiveMinutesInMsec = 300000L;
                    long timeSkew = Math.abs(now.getTime() - dateToValidate.getTime());

                    // The clock difference may be up to 300,000 ms either way: a Date 4 minutes
                    // old gives 240,000 and passes, 6 minutes old gives 360,000 and is refused.
                    if (timeSkew > fiveMinutesInMsec) {
                        res = new AuthResult(this, false, "Authentication refused because timestamp is expired");
                    }
                    else {
                        final boolean rpd = authToken.startsWith("RPDToken");
                        final String strToHash = computeToken(request, dateHeader, serverId, rpd);
                        if (strToHash != null && authToken.equals(strToHash)) {
                            res = new AuthResult(this, true, null);
                        }
                        else {
                            res = new AuthResult(this, false, null);
                        }
                    }
                }
                else if (!device.equals(serverId)) {
                    res = new AuthResult(this, false, "Authentication refused because device ids don't match");
                }
                else {
                    res = new AuthResult(this, false, null);
                }
            }
            else {
                res = new AuthResult(this, false, null);
            }
        }
        catch (Exception e) {
            // Any exception, such as an unparsable Date header, yields a plain failure with no
            // message.
            res = new AuthResult(this, false, null);
        }

        return res;
    }
}
