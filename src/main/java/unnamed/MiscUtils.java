package unnamed;

import java.io.Closeable;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Miscellaneous helpers.
 */
public class MiscUtils {

    /**
     * Decodes UTF8 bytes to new string object.
     * 
     * @param ba
     *            byte array
     * @param start
     *            offset of the first char in array
     * @param length
     *            zero of more bytes to decode
     */
    public static String decodeUtf8(byte ba[], int start, int length) {
        // Handles one-, two- and three-byte sequences without checking continuation bytes. "C3 A9"
        // gives (0x03 << 6) | 0x29 = 0xE9.
        int end = start + length;
        char[] result = new char[length]; // never more chars than bytes
        byte next;
        int state = 0;

        for (int i = start; i < end; i++) {
            next = ba[i];
            // Lead bytes 0x80 to 0xBF match no case and are dropped; bytes 0xF0 and above fall
            // into the three-byte case.
            switch (next & 0xe0) {
                case 0:
                case 0x20:
                case 0x40:
                case 0x60:
                    result[state++] = (char) next;
                    break;
                case 0xC0:
                    // A two-byte lead as the last byte emits nothing.
                    if (++i < end) {
                        result[state++] = (char) (((next & 0x1F) << 6) | (ba[i] & 0x3F));
                    }
                    break;
                case 0xE0:
                    // A three-byte lead without two more bytes after it emits nothing.
                    if ((i + 2) < end) {
                        byte second = ba[++i];
                        byte third = ba[++i];
                        result[state++] = (char) (((next & 0x0F) << 12) | ((second & 0x3F) << 6) | (third & 0x3F));
                    }
                    break;
            }
        }
        return new String(result, 0, state);
    }

    /**
     * Splits a String around matches of given splitter char. Strings are
     * revealed as they are - case, whitespaces aren't processed.
     * 
     * @param text
     *            that will be split
     * @param splitter
     *            around which to split
     * @return list of fragments or null if supplied text is null. Never null
     *         returned otherwise. May contain empty strings.
     */
    public static ArrayList<String> split(final String text, final char splitter) {
        // "a,,b" gives "a", "", "b"; "" gives one empty string; a trailing splitter gives a
        // trailing "".
        if (text != null) {
            ArrayList<String> result = new ArrayList<String>();
            int offset = 0;
            int blockEnd;
            while ((blockEnd = text.indexOf(splitter, offset)) >= offset) {
                result.add(text.substring(offset, blockEnd));
                offset = blockEnd + 1;
            }
            result.add(text.substring(offset));
            return result;
        }
        return null;
    }

    public static void doNothing() {
    }

    public static void sleep(long millis) {
        try {
            // An interrupt ends the sleep early and is swallowed.
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
            doNothing();
        }
    }

    /**
     * Null is ignored, and any exception from close is swallowed.
     */
    public static void stopQuietly(GenericConnection connection) {
        if (connection != null) {
            try {
                connection.close();
            }
            catch (Exception e) {
                doNothing();
            }
        }
    }

    /**
     * Same contract as stopQuietly, for any Closeable.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (Exception e) {
                doNothing();
            }
        }
    }

    /**
     * @param text
     *            string to test
     * @return true if string object is not null and is not empty
     */
    public static boolean isNotEmpty(final String text) {
        return text != null && text.length() > 0;
    }

    // XXX use only when characters are sure from 0 to 255
    public static byte[] toBytes(final String text) {
        byte[] result = new byte[text.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) text.charAt(i);
        }
        return result;
    }

    /**
     * Always returns null.
     */
    public static InputStream openStream(final String expression) {
        return null;
    }

}
