/*
 * Outcome of one NalSplitter step: whether a start code was found, the skipped byte count, the
 * unscanned rest in payload, and any finished unit's fragments and lengths.
 */
package unnamed;

import java.util.ArrayList;

public class NalSplitResult {
    public boolean hasStart;
    public int prefixZeros;
    public PesPacket source;
    public ByteSlice payload;

    public boolean allZeros;
    public boolean trailingZeros;

    public boolean hasPending;
    public int prefixLength;
    public int totalLength;
    public ArrayList<ByteSlice> payloads;

    public NalSplitResult() {
        this.hasStart = false;
        this.prefixZeros = 0;

        this.allZeros = true;
        this.trailingZeros = false;

        this.hasPending = false;
        this.prefixLength = 0;
        this.totalLength = 0;
    }

    public void setPayload(ByteSlice payload) {
        // An empty rest is stored as null, so a null payload means nothing is left to scan.
        this.payload = payload.getSize() > 0 ? payload : null;
    }
}
