package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Encodes text for URLs, the counterpart of UrlDecoder (space as '+', other reserved characters as
 * %XY escapes of their UTF-8 bytes). '/' and ':' stay, since callers encode whole URLs and paths
 * with it: "http://hub:8080/files/a&b/" gives "http://hub:8080/files/a%26b/".
 */
public final class UrlEncoder {

    public static String encode(final String token) {
        try {
            return java.net.URLEncoder.encode(token, "UTF-8").replace("%2F", "/").replace("%3A", ":");
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
