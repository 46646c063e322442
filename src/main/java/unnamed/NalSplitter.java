/*
 * Splits byte-stream payload slices into NAL units by finding start codes (two or three zero
 * bytes, then a one) and keeps its place between calls, so a start code can span two slices. push
 * switches between two modes. findStartCode skips bytes until it finds a start code, and
 * findNalEnd then collects the unit's bytes as pending fragments until the next start code. At
 * that point drainTo moves the fragments into the result. Each call stops at the first boundary
 * and returns the unscanned rest in the result's payload, so those bytes are only examined when
 * they are pushed again.
 */
package unnamed;

import java.util.ArrayList;

class NalSplitter {
    private boolean searchingStart;
    /**
     * Zeros seen at the end of the bytes scanned so far. The count is carried into the next push
     * so that a start code split across slices is still found.
     */
    private int zeroCount;
    private PesPacket currentSource;
    private int startPrefixLength;
    private ArrayList<ByteSlice> pendingPayloads;
    private int pendingLength;

    /**
     * Hands the pending fragments, their total length, the prefix length and the source to
     * destination, then starts a new list. The list that was handed over is no longer referenced
     * here.
     */
    private void drainTo(NalSplitResult destination) {
        if (!this.pendingPayloads.isEmpty()) {
            destination.hasPending = true;
            destination.source = this.currentSource;
            destination.prefixLength = this.startPrefixLength;
            destination.totalLength = this.pendingLength;
            destination.payloads = this.pendingPayloads;
        } else {
            destination.hasPending = false;
        }
        this.currentSource = null;
        this.startPrefixLength = 0;
        this.pendingPayloads = new ArrayList<>();
        this.pendingLength = 0;
    }

    private NalSplitResult findStartCode(PesPacket source, ByteSlice payload) {
        byte[] data = payload.getData();
        int limit = payload.getEnd();
        int index = payload.getOffset();
        int zerosSinceLastNonZero = 0;
        int dataOffset = 0;
        boolean allZeros = true;
        boolean foundStart = false;
        int prefixLength = 0;

        while (!foundStart && index < limit) {
            switch (data[index]) {
                case 0:
                    this.zeroCount++;
                    break;
                case 1:
                    if (this.zeroCount >= 2) {
                        // start code: up to three zeros followed by a one
                        int zeros = Math.min(3, this.zeroCount);
                        prefixLength = zeros + 1;
                        dataOffset = index + 1;
                        // Zeros beyond three before the one are not part of the start code. For
                        // example, 00 00 00 00 01 gives a prefix of 4 and adds 1 to the skipped
                        // count.
                        zerosSinceLastNonZero += this.zeroCount - zeros;
                        foundStart = true;
                        break;
                    }
                    // a one after fewer than two zeros is ordinary data
                default:
                    // Each non-start byte adds itself and the zeros before it to the skipped
                    // count, so prefixZeros counts every skipped byte, not only zeros. For
                    // example, AB 00 00 01 gives 1.
                    zerosSinceLastNonZero += this.zeroCount + 1;
                    this.zeroCount = 0;
                    allZeros = false;
                    break;
            }
            index++;
        }

        NalSplitResult result = new NalSplitResult();
        result.prefixZeros = zerosSinceLastNonZero;
        result.allZeros = allZeros;
        if (foundStart) {
            if (this.currentSource == null) {
                this.currentSource = source;
            }
            this.startPrefixLength = prefixLength;
            this.searchingStart = false;
            this.zeroCount = 0;
            result.hasStart = true;
            result.setPayload(new ByteSlice(payload.getData(), dataOffset, payload.getEnd() - dataOffset));
        } else {
            // Zeros at the end may be the start of a start code, so zeroCount is kept for the next
            // push and the source is remembered.
            if (this.zeroCount > 0) {
                if (this.currentSource == null) {
                    this.currentSource = source;
                }
                result.trailingZeros = true;
            } else {
                this.currentSource = null;
                this.zeroCount = 0;
            }
        }
        return result;
    }

    private NalSplitResult findNalEnd(PesPacket source, ByteSlice payload) {
        // Zeros carried in from the previous slice were held back from pending, because they might
        // have been the start of the terminating start code.
        int previousRun = this.zeroCount;
        byte[] data = payload.getData();
        int limit = payload.getEnd();
        int index = payload.getOffset();
        boolean allZeros = true;
        boolean foundEnd = false;
        int contentEnd = 0;

        while (!foundEnd && index < limit) {
            switch (data[index]) {
                case 0:
                    this.zeroCount++;
                    // Three zeros in a row end the unit, and contentEnd points at the first of
                    // them. For example, 41 9A 00 00 00 from offset 0 gives contentEnd 2.
                    if (this.zeroCount == 3) {
                        foundEnd = true;
                        contentEnd = index - 2;
                    }
                    break;
                case 1:
                    if (this.zeroCount == 2) {
                        foundEnd = true;
                        contentEnd = index - 2;
                        break;
                    }
                default:
                    this.zeroCount = 0;
                    allZeros = false;
                    break;
            }
            index++;
        }

        // If any non-zero byte follows, the carried zeros were data. They are added back as a
        // zero-filled fragment ahead of this slice's bytes.
        boolean pendingWasDrained = previousRun > 0 && !allZeros;
        if (pendingWasDrained) {
            addPending(source, new ByteSlice(new byte[previousRun], 0, previousRun));
        }

        NalSplitResult result = new NalSplitResult();
        result.allZeros = allZeros;
        if (foundEnd) {
            // When the boundary begins inside this slice, the bytes before it go to pending and
            // the rest, from the start code on, is returned for findStartCode to rescan.
            if (contentEnd >= payload.getOffset()) {
                addPending(source, new ByteSlice(payload.getData(), payload.getOffset(), contentEnd - payload.getOffset()));
                result.setPayload(new ByteSlice(payload.getData(), contentEnd, payload.getEnd() - contentEnd));
                this.zeroCount = 0;
            } else {
                result.setPayload(payload);
                this.zeroCount = previousRun;
            }
            this.searchingStart = true;
            drainTo(result);
        } else if (this.zeroCount > 0) {
            // A slice of only zeros that follows carried zeros adds nothing, because its zeros
            // just extend the carried run.
            if (previousRun == 0 || pendingWasDrained) {
                // Trailing zeros are kept out of pending and counted only in zeroCount, until the
                // next slice shows whether they begin a start code.
                addPending(source, new ByteSlice(payload.getData(), payload.getOffset(), payload.getSize() - this.zeroCount));
            }
            result.trailingZeros = true;
        } else {
            addPending(source, payload);
            this.zeroCount = 0;
        }
        return result;
    }

    private void addPending(PesPacket source, ByteSlice fragment) {
        if (fragment != null) {
            int len = fragment.getSize();
            if (len > 0) {
                this.pendingPayloads.add(fragment);
                this.pendingLength += len;
            }
        }
    }

    public NalSplitter() {
        this.reset();
    }

    public void reset() {
        this.searchingStart = true;
        this.zeroCount = 0;
        this.currentSource = null;
        this.startPrefixLength = 0;
        this.pendingPayloads = new ArrayList<>();
        this.pendingLength = 0;
    }

    public int pendingSize() {
        // Bytes held for the current unit: carried zeros, the start-code prefix and the pending
        // fragments.
        return this.zeroCount + this.startPrefixLength + this.pendingLength;
    }

    public NalSplitResult push(PesPacket source, ByteSlice payload) {
        return this.searchingStart ? findStartCode(source, payload) : findNalEnd(source, payload);
    }

    /**
     * Returns any pending unit at the end of input. Carried zeros in zeroCount are neither
     * included nor cleared.
     */
    public NalSplitResult flush() {
        NalSplitResult result = new NalSplitResult();
        drainTo(result);
        return result;
    }
}
