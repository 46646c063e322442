/*
 * Plain holder for the fixed 12-byte RTP header fields, filled by RtpPacket.parseHeader and
 * written back by RtpPacket.writeHeader, with a sequence wraparound helper and a one-line text
 * form for logs.
 */
package unnamed;

//  rtp 包头，不支持扩展头
class RtpHeader {
    /**
     * Unsigned 32-bit value held in a long.
     */
    public long timestamp;
    //  标识同步源
    public long ssrc;
    //  用来给数据包排序 16 bit , 最大值  0xffff
    public int sequenceNumber;

    public int version;
    public int padding;
    public int extension;
    public int csrcCount;
    public int marker;
    public int payloadType;

    /**
     * 65535 wraps to 0 and any other value is incremented, so the input must already lie in
     * 0..65535.
     */
    public static int nextSequence(int prevSequenceNumber) {
        return prevSequenceNumber == 0xffff ? 0 : prevSequenceNumber + 1;
    }

    public String describe() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("V=").append(this.version);
        buffer.append(", P=").append(this.padding);
        buffer.append(", X=").append(this.extension);
        buffer.append(", CC=").append(this.csrcCount);
        buffer.append(", M=").append(this.marker);
        buffer.append(", PT=").append(this.payloadType);
        buffer.append(", SSRC=").append(this.ssrc);
        buffer.append(", tRTP=").append(this.timestamp);
        buffer.append(", SeqNum=").append(this.sequenceNumber);
        return buffer.toString();
    }
}
