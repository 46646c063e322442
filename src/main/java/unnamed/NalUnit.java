/*
 * Wraps one NAL unit's bytes and decodes the first byte into forbidden bit, reference indication
 * and unit type. One constructor joins fragment slices and the other takes a single slice, and
 * both throw on an empty payload. The accessors return windows of the payload as hex or Base64,
 * and the timestamp is whatever the caller set.
 */
package unnamed;

import java.util.ArrayList;

class NalUnit {
    public int forbiddenBit;
    public int refIdc;
    public int nalUnitType;

    public ByteSlice payload;
    private Timestamp33 timestamp;

    public NalUnit(ArrayList<ByteSlice> payloads) {
        this.payload = ByteSlice.concat(payloads);
        if (this.payload.getSize() < 1) {
            throw new RuntimeException("Not enough payload for NAL unit.");
        }
        // For example, a first byte of 0x65 gives forbiddenBit 0, refIdc 3 and nalUnitType 5.
        int data = RtspProxy.toUnsignedByte(this.payload.byteAt(0));
        this.forbiddenBit = (data >>> 7) & 0x01;
        this.refIdc = (data >>> 5) & 0x03;
        this.nalUnitType = (data >>> 0) & 0x1f;
    }

    public NalUnit(ByteSlice payload) {
        this.payload = payload;
        if (this.payload.getSize() < 1) {
            throw new RuntimeException("Not enough payload for NAL unit.");
        }
        int data = RtspProxy.toUnsignedByte(this.payload.byteAt(0));
        this.forbiddenBit = (data >>> 7) & 0x01;
        this.refIdc = (data >>> 5) & 0x03;
        this.nalUnitType = (data >>> 0) & 0x1f;
    }

    public Timestamp33 getTimestamp() {
        return this.timestamp;
    }

    public String payloadHex(int offset, int maxLength) {
        // the length is the smaller of the bytes left after offset and maxLength
        return HexCodec.toHexString(this.payload.getData(), this.payload.absolutePosition(offset), Math.min(this.payload.getSize() - offset, maxLength));
    }

    public void setTimestamp(Timestamp33 timestamp) {
        this.timestamp = timestamp;
    }

    public int payloadLength() {
        return this.payload.getSize();
    }

    public String payloadString(int offset, int maxLength) {
        // Uses the same window rule as payloadHex, encoded as Base64.
        return Base642.encode(this.payload.getData(), this.payload.absolutePosition(offset), Math.min(this.payload.getSize() - offset, maxLength));
    }
}
