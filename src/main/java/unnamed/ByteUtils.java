/*
 * Decodes integers from raw byte arrays.
 */
package unnamed;

public class ByteUtils {

    public static int readInt32BigEndian(byte[] bytes, int offset) {
        // Masking with 0xFF stops sign extension; e.g. bytes 00 01 00 00 give 65536.
        int result = (bytes[offset + 0] & 0xFF) << 24 |
                (bytes[offset + 1] & 0xFF) << 16 |
                (bytes[offset + 2] & 0xFF) << 8 |
                (bytes[offset + 3] & 0xFF);
        return result;
    }

}
