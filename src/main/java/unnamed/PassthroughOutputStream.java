package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * FilterOutputStream routes write(byte[]) through write(byte[], int, int), so whole-array writes
 * also go through in one call. The override is final.
 */
public class PassthroughOutputStream extends FilterOutputStream {

    public PassthroughOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public final void write(byte[] buffer, int offset, int count) throws IOException {
        // Writes the whole buffer to the underlying stream at once instead of
        // FilterOutputStream's byte-by-byte default.
        this.out.write(buffer, offset, count);
    }

}
