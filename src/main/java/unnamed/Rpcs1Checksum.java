/*
 * Builds a checksum over a byte stream that may arrive in chunks of any size. Each 4-byte
 * little-endian block is XORed with a key taken from its block index, then added to the sum.
 * writeChunkRange keeps an unfinished trailing block in a 4-byte buffer until the next chunk
 * completes it. getOffset adds any leftover bytes and returns the low 32 bits. readChunk and
 * readChunkAt subtract or add the share of a separate chunk at a given position, and copy
 * snapshots the whole state.
 */
package unnamed;

public class Rpcs1Checksum implements ByteRangeSource {

    private static String NAME = "rpcs1";

    private long checksum; // koncovy soucet
    private long byteCount;
    private byte[] pending = new byte[4];
    private int pendingCount;

    /**
     * Sums the keyed blocks of a[off..off+len). startIndex is the stream position of a[off], and
     * its block index is startIndex >> 2, so blocks line up only when it is a multiple of 4.
     * Throws on empty or out-of-range input.
     */
    private static long computeChecksum(final byte[] a, final int off, final int len, final long startIndex) {
        if (a == null || len <= 0 || startIndex < 0 || off < 0 || off + len > a.length) {
            AppLog.error("RP-Transfer", "checksum: " + a + " " + off + " " + len + " " + startIndex);
            throw new IllegalArgumentException("invalid argument");
        }
        long c = 0;
        boolean remainingBytes = (len & 0x03) != 0;
        int wholeBlockCount = len >> 2;
        int i = 0;
        int ai = off;
        long ci = startIndex >> 2;
        // vypocitat
        while (i < wholeBlockCount) {
            // vypocist klic bloku
            long decryptKey = (16843009L * ci & 0xffffffffL); // (2^32-1)/255
            // little endian 32bit blok
            long block = (a[ai++] & 0xff);
            // Example: bytes 01 02 03 04 build 0x04030201; the masks drop the sign extension of
            // negative bytes.
            block += ((a[ai++] << 8) & 0xff00L);
            block += ((a[ai++] << 16) & 0xff0000L);
            block += ((a[ai++] << 24) & 0xff000000L);
            block ^= decryptKey;
            c += block;
            i++;
            ci++;
            // a jde se na dalsi blok
        } // while
          // zbyvajici bajty, klic je znam
        if (remainingBytes) {
            long block = 0;
            long decryptKey = (16843009L * ci & 0xffffffffL); // (2^32-1)/255
            block += (a[ai++] & 0xff);
            // The switch value is the count of tail bytes, 1 to 3. Example: len 7 leaves 3, so two
            // more bytes are added; a value of 1 matches no case and keeps only the first byte.
            switch (len - (ai - 1 - off)) {
                case 2:
                    block += ((a[ai++] << 8) & 0xff00L);
                    break;
                case 3:
                    block += ((a[ai++] << 8) & 0xff00L);
                    block += ((a[ai++] << 16) & 0xff0000L);
                    break;
            } // switch
            block ^= decryptKey;
            c += block;
        } // if
        return c;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void setRange(long offset, long length) {
        // Resets the running state: offset becomes the starting byte position, length becomes the
        // starting sum, and pending bytes are dropped.
        byteCount = offset;
        checksum = length;
        pendingCount = 0;
    }

    @Override
    public void writeChunk(byte[] b, int len) {
        writeChunkRange(b, 0, len);
    }

    @Override
    public void writeChunkRange(final byte[] a, final int off, final int len) {
        if (a == null || len < 0 || (off + len) > a.length) {
            throw new IllegalArgumentException("invalid argument");
        }
        // Returns early because computeChecksum rejects a zero length.
        if (len == 0) {
            return;
        }
        int offset = off;
        int length = len;
        if (pendingCount > 0) {
            // Example: with 3 bytes pending and len 6, one byte completes the block, the next 4
            // bytes are summed, and 1 byte is saved as pending.
            int toCopy = 4 - pendingCount;
            for (int i = 0; i < toCopy && i < length; i++) {
                pending[pendingCount++] = a[i + offset];
            }
            // don't have another complete block yet?
            if (toCopy > length) {
                // Chunk too short to finish the block: the copied bytes stay pending, with
                // pendingCount already advanced.
                return;
            }
            checksum += computeChecksum(pending, 0, 4, byteCount);
            byteCount += 4;
            length -= toCopy;
            offset += toCopy;
        }
        int rest = (length & 3);
        int need = length - rest;
        if (need > 0) {
            checksum += computeChecksum(a, offset, need, byteCount);
            byteCount += need;
        }
        // save another bytes
        if (rest > 0) {
            offset += need;
            for (int i = 0; i < rest; i++) {
                pending[i] = a[offset++];
            }
        }
        pendingCount = rest;
    }

    @Override
    public void readChunk(byte[] data, int size, long startIndex) {
        // Subtracts this chunk's share as if it sat at startIndex; readChunkAt adds it instead.
        checksum -= computeChecksum(data, 0, size, startIndex);
    }

    @Override
    public void readChunkAt(byte[] data, int size, long startIndex) {
        checksum += computeChecksum(data, 0, size, startIndex);
    }

    // bytes counted so far, including pending ones
    @Override
    public long getSize() {
        return byteCount + pendingCount;
    }

    @Override
    public long getLength() {
        return checksum;
    }

    @Override
    public String getMimeType() {
        return Long.toString(getPosition());
    }

    @Override
    public long getOffset() {
        // process rest of data
        if (pendingCount > 0) {
            // Sums the 1 to 3 leftover bytes as a short block, so the result covers every byte
            // written.
            checksum += computeChecksum(pending, 0, pendingCount, byteCount);
            byteCount += pendingCount;
            pendingCount = 0;
        }
        return getPosition();
    }

    @Override
    public long getPosition() {
        // Reports only the low 32 bits; getMimeType returns the same value as text.
        return checksum & 0xffffffffL;
    }

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Creates snapshot of current state.
     * 
     * @return independent new instance initialized with current state
     */
    public Rpcs1Checksum copy() {
        // default state is ready to accept first chunk
        Rpcs1Checksum my = new Rpcs1Checksum();
        // now restore calculated state of checksum
        my.checksum = this.checksum;
        // at this moment, pending bytes are not attached
        my.byteCount = this.byteCount;
        my.pendingCount = this.pendingCount;
        // copy bytes not attached to the checksum yet
        System.arraycopy(this.pending, 0, my.pending, 0, 4);
        return my;
    }

}
