package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Encodes text for URLs, the counterpart of UrlDecoder (space as '+', other reserved characters as
 * %XY escapes of their UTF-8 bytes).
 */
public final class UrlEncoder {

    public static String encode(final String token) {
        try {
            return java.net.URLEncoder.encode(token, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
