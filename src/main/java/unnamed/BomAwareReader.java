/*
 * Wraps a stream in a character reader whose charset comes from a leading byte order mark when one
 * matches, else from the given encoding. The mark bytes are consumed, and the other bytes read
 * while checking are pushed back.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

public class BomAwareReader extends Reader {

    private final InputStreamReader reader;

    public BomAwareReader(InputStream in, String enc) throws IOException {
        byte[] bom = new byte[4]; // BOM has at most 4 bytes
        // Pushback capacity 4 lets every byte of the probe read be returned.
        PushbackInputStream pin = new PushbackInputStream(in, 4);
        int read;
        int len;
        String found = enc;
        if ((read = pin.read(bom, 0, bom.length)) > 0) {
            len = read;
            if (bom[0] == (byte) 0xEF && bom[1] == (byte) 0xBB && bom[2] == (byte) 0xBF) {
                found = "UTF-8";
                len -= 3;
            }
            else if (bom[0] == (byte) 0xFE && bom[1] == (byte) 0xFF) {
                found = "UTF-16BE";
                len -= 2;
            }
            else if (bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE) {
                found = "UTF-16LE";
                len -= 2;
            }
            else if (bom[0] == 0 && bom[1] == 0 && bom[2] == (byte) 0xFE && bom[3] == (byte) 0xFF) {
                found = "UTF-32BE";
                len -= 4;
            }
            else if (bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE && bom[2] == 0 && bom[3] == 0) {
                found = "UTF-32LE";
                len -= 4;
            }
            // push back the bytes following the BOM
            if (len > 0) {
                // Pushes back the bytes after the mark. Example: a UTF-8 mark with read 4 gives
                // len 1, so bom[3] is unread and reading starts at the first text byte.
                pin.unread(bom, (read - len), len);
            }
            else if (len < -1) {
                pin.unread(bom, 0, 0);
            }
        }
        if (found == null) {
            // With a null encoding and no mark, the platform default charset is used.
            reader = new InputStreamReader(pin);
        }
        else {
            reader = new InputStreamReader(pin, found);
        }
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        return reader.read(cbuf, off, len);
    }
}
