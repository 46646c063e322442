package com.altarel.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes a value for use as one URL path segment: like URLEncoder, but a space becomes %20 and
 * '*' is escaped too.
 */
public final class PathEncoder {

    private PathEncoder() {
    }

    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
