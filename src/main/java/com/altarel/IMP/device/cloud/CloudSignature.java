package com.altarel.IMP.device.cloud;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The text a cloud request is signed over (HttpClientBase, and RpcHeaders of the older clients):
 * the request's header values, one per line, in their slot order
 * (method, device id, path, query, date, client id, authorization, network). Empty slots are left
 * out.
 */
public final class CloudSignature {

    private CloudSignature() {
    }

    /** An HTTP date, e.g. "Tue, 15 Dec 2026 03:34:14 GMT"; the same text goes in the Date header. */
    public static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    public static String buildStringToSign(String[] headerValues) {
        StringBuilder sb = new StringBuilder();
        for (String value : headerValues) {
            if (value == null || value.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(value);
        }
        return sb.toString();
    }
}
