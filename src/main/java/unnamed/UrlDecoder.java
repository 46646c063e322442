package unnamed;

/**
 * Decodes URL-encoded text ('+' and %XY escapes of UTF-8 bytes).
 */
public final class UrlDecoder {

    /**
     * Decodes URL-encoded string.
     * 
     * @param token
     *            encoded string
     * @return decoded string
     */
    public static String decode(final String token) {
        // Returns the same instance when there is neither '+' nor '%'. Otherwise the text before
        // the first of them is copied unchanged.
        int l = token.length();
        int i = token.indexOf('+');
        int j = token.indexOf('%');
        if (i < 0 && j < 0) {
            return token;
        }
        int len = i < 0 ? j : j < 0 ? i : Math.min(i, j);
        StringBuffer sb = new StringBuffer(l);
        sb.append(token.substring(0, len));
        byte[] ba = null;
        // decode prave bloky
        while (len < l) {
            char c = token.charAt(len);
            switch (c) {
                case '%':
                    try {
                        // (1) allocate just needed space
                        if (ba == null) {
                            // Sized from the remaining length at the first escape, at three chars
                            // per byte: nine chars left gives 3 bytes. Later runs start further on
                            // and still fit, so the buffer is reused.
                            ba = new byte[(l - len) / 3]; // alokovano jen jednou
                        }
                        // (2) parse escape chars
                        int i_ba;
                        // Consecutive %XY escapes are collected together so a multibyte UTF-8
                        // character decodes whole: "%C3%A9" gives two bytes and one char.
                        for (i_ba = 0; len + 2 < l && c == '%'; i_ba++) {
                            ba[i_ba] = (byte) Integer.parseInt(token.substring(len + 1, len + 3), 16);
                            len += 3; // %XY 3x
                            if (len < l) {
                                c = token.charAt(len);
                            }
                        }
                        // (3) incomplete escape at the end?
                        if (len < l && c == '%') {
                            throw new IllegalArgumentException(
                                "URL.decode(): Incomplete trailing escape (%) pattern in " + token);
                        }
                        // (4) append decoded bytes
                        sb.append(MiscUtils.decodeUtf8(ba, 0, i_ba));
                    }
                    catch (NumberFormatException e) {
                        // Non-hex digits after '%' surface as IllegalArgumentException.
                        throw new IllegalArgumentException(
                            "URLDecoder: Illegal hex characters in escape (%) pattern in " + token + " - "
                                + e.getMessage());
                    }
                    break;
                case '+': // plus znamena mezeru
                    sb.append(' ');
                    len++;
                    break;
                default: // znak beze zmeny
                    sb.append(c);
                    len++;
                    break;
            } // switch
        }
        return sb.toString();
    } // decode
}
