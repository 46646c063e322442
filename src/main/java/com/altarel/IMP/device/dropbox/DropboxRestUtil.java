/*
 * Builds Dropbox REST URLs for file downloads and thumbnails. buildUrl percent-encodes the version
 * and method path and appends a query built by buildQuery from name/value pairs. thumbnailUrl and
 * downloadUrl pass the access token and a JSON "arg" object as query values. The
 * dropbox.rest.server setting can redirect the base address.
 */
package com.altarel.IMP.device.dropbox;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.util.URL;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class DropboxRestUtil {
    /**
     * Setting: the Dropbox REST server to use, "scheme://host[:port][/path]"; the real host when unset.
     */
    public static final String SERVER_SETTING = "dropbox.rest.server";

    /**
     * lowerValue is the smaller side of each size, e.g. 480 for w640h480.
     */
    public enum DropboxThumbnailSize {
        SIZE_128_128("w128h128", 128),
        SIZE_640_480("w640h480", 480),
        SIZE_1024_768("w1024h768", 768);

        private DropboxThumbnailSize(String stringSize, int lowerValue) {
            this.stringSize = stringSize;
            this.lowerValue = lowerValue;
        }
        private String stringSize;
        private int lowerValue;

        public int getLowerValue() {
            return lowerValue;
        }

        public String getStringSize() {
            return stringSize;
        }
    }

    public static String buildUrl(String host, int version, String method, String[] args) {
        // check if the method starts with a slash and add one, if needed
        if(!method.startsWith("/")) {
            method = "/" + method;
        }

        try {
            String encodedUrl = URLEncoder.encode("/" + version + method, "UTF-8");
            // restore the encoded slashes (%2F) back to /
            encodedUrl = encodedUrl.replace("%2F", "/");

            if (args != null && args.length > 0) {
                encodedUrl += "?" + buildQuery(args);
            }
            // replace '+' with '%20' as URL encoder don't do it
            encodedUrl = encodedUrl.replace("+", "%20");

            // replace '*' with '%2A' as URL encoder don't do it
            encodedUrl = encodedUrl.replace("*", "%2A");

            return AppSettings.getString(SERVER_SETTING, "https://" + host) + encodedUrl;
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this null return is not reached in
            // practice.
            return null;
        }
    }

    /**
     * Args alternate name and value. A pair with a null value is skipped, and "&" goes only
     * between written pairs, e.g. {"a","1","b",null,"c","3"} gives "a=1&c=3". An odd length throws
     * before anything is encoded.
     */
    private static String buildQuery(String[] args) {
        if (args.length % 2 != 0)
            throw new IllegalArgumentException("Params must have an even number of elements.");

        String encapsulatedQuery = "";
        boolean isFirst = true;

        try {
            for (int i = 0; i < args.length; i+=2) {
                if(args[i + 1] != null) {
                    if(isFirst == true) {
                        isFirst = false;
                    } else {
                        encapsulatedQuery += "&";
                    }
                    encapsulatedQuery += URLEncoder.encode(args[i], "UTF-8") + "=" + URLEncoder.encode(args[i+1], "UTF-8");
                }
            }
            return encapsulatedQuery;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * The token travels as the "authorization" query value with a "Bearer " prefix, and path and
     * size travel in the JSON "arg" value. A failed put is ignored and leaves that key out.
     * thumbnailSize must not be null, because getStringSize is called on it.
     */
    public static URL thumbnailUrl(String accessToken, String path, DropboxThumbnailSize thumbnailSize) {
        String method = "/files/get_thumbnail";
        String thumbnailSizeStr = thumbnailSize.getStringSize();
        JSONObject arg = new JSONObject();
        try {
            arg.put("path", path);
            arg.put("size", thumbnailSizeStr);
        } catch (Exception e) {
        }

        String urlString = DropboxRestUtil.buildUrl("content.dropboxapi.com", 2, method, new String[]{
                        "authorization", "Bearer " + accessToken,
                        "arg", arg.toString(),
                });
        
        return new URL(urlString);
    }

    /**
     * With a size, this builds the same get_thumbnail URL as thumbnailUrl; with null, it asks
     * /files/download for the original file.
     */
    public static URL downloadUrl(String accessToken, String path, DropboxThumbnailSize thumbnailSize) {
        String method;

        JSONObject arg = new JSONObject();
        try {
            arg.put("path", path);
        } catch (Exception e) {
        }

        // download original if thumbnailSize is not provided
        if (thumbnailSize == null) {
            method = "/files/download";
        } else {
            method = "/files/get_thumbnail";

            try {
                arg.put("size", thumbnailSize.getStringSize());
            } catch (Exception e) {
            }
        }

        String urlString = DropboxRestUtil.buildUrl("content.dropboxapi.com", 2, method, new String[]{
                "authorization", "Bearer " + accessToken,
                "arg", arg.toString(),
        });

        return new URL(urlString);
    }
}
