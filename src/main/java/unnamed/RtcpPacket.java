/*
 * Parses and builds RTCP packets held in RtpPacket byte buffers. Sender reports (type 200) carry
 * full fields, and receiver reports (type 201) carry only the header and SSRC. parse reads the
 * common header first and then the type-specific fields. toBytes writes only sender reports and
 * throws for any other type. describe formats the parsed fields as one line of text.
 */
package unnamed;

class RtcpPacket {
    public int version;
    public int padding;
    public int packetType;
    public int length;
    public int reportCount;
    public long ssrc;
    public long ntpMsw;
    public long ntpLsw;
    public long rtpTimestamp;
    public long packetCount;
    public long octetCount;

    private RtcpPacket() {
    }

    public static RtcpPacket create(long ssrc, long ntpMsw, long ntpLsw, long rtpTimestamp, long packetCount, long octetCount) {
        RtcpPacket packet = new RtcpPacket();
        packet.packetType = 200;
        packet.ssrc = ssrc;
        packet.ntpMsw = ntpMsw;
        packet.ntpLsw = ntpLsw;
        packet.rtpTimestamp = rtpTimestamp;
        packet.packetCount = packetCount;
        packet.octetCount = octetCount;
        return packet;
    }

    public static RtcpPacket parse(RtpPacket source) {
        byte[] data = source.getData();
        // Four bytes cover the common header. Types other than 200 and 201 return with only
        // version, padding, type and length set.
        if (data.length < 4) {
            throw new RuntimeException("RTP packet too short.");
        } else {
            RtcpPacket packet = new RtcpPacket();
            // The first byte holds the version in its top two bits, padding in the next bit and
            // the report count in the low five. For example, 0x80 gives version 2, padding 0 and
            // count 0.
            int flags = RtspProxy.toUnsignedByte(data[0]);
            packet.version = (flags >>> 6) & 0x03;
            packet.padding = (flags >>> 5) & 0x01;
            packet.packetType = RtspProxy.toUnsignedByte(data[1]);
            // Length is the big-endian 16-bit value at bytes 2 and 3, kept as sent.
            packet.length = RtspProxy.readUint16(data, 2);
            switch (packet.packetType) {
                case 200:
                case 201:
                    if (data.length < 8) {
                        throw new RuntimeException("RTCP packet header too short.");
                    }
                    packet.reportCount = (flags >>> 0) & 0x1f;
                    packet.ssrc = RtspProxy.readUint32(data, 4);
                    break;
            }
            switch (packet.packetType) {
                case 200:
                    // A sender report ends at byte 28. Its NTP seconds and fraction, RTP
                    // timestamp, packet count and octet count are each 32 bits, starting at offset
                    // 8.
                    if (data.length < 28) {
                        throw new RuntimeException("RTCP packet too short.");
                    }
                    packet.ntpMsw = RtspProxy.readUint32(data, 8);
                    packet.ntpLsw = RtspProxy.readUint32(data, 12);
                    packet.rtpTimestamp = RtspProxy.readUint32(data, 16);
                    packet.packetCount = RtspProxy.readUint32(data, 20);
                    packet.octetCount = RtspProxy.readUint32(data, 24);
                    break;
            }
            return packet;
        }
    }

    public RtpPacket toBytes() {
        // Version is forced to 2 on every call, even when an unsupported type then throws.
        this.version = 2;

        RtpPacket packet;
        byte[] data;
        switch (this.packetType) {
            case 200:
                this.padding = 0;
                // Length 6 is seven 32-bit words minus one, which matches the 28-byte buffer with
                // no report blocks.
                this.length = 6;
                this.reportCount = 0;

                packet = new RtpPacket(28);
                data = packet.getData();
                // Version 2 with no padding and a zero report count gives 0x80.
                int flags = (this.version & 3) << 6 | (this.padding & 1) << 5;
                switch (this.packetType) {
                    case 200:
                        flags |= this.reportCount & 31;
                        break;
                }
                data[0] = RtspProxy.toByte(flags);
                data[1] = RtspProxy.toByte(this.packetType & 255);
                RtspProxy.writeUint16(this.length, data, 2);
                switch (this.packetType) {
                    case 200:
                        RtspProxy.writeUint32(this.ssrc, data, 4);
                        RtspProxy.writeUint32(this.ntpMsw, data, 8);
                        RtspProxy.writeUint32(this.ntpLsw, data, 12);
                        RtspProxy.writeUint32(this.rtpTimestamp, data, 16);
                        RtspProxy.writeUint32(this.packetCount, data, 20);
                        RtspProxy.writeUint32(this.octetCount, data, 24);
                        break;
                }

                return packet;
        }

        throw new RuntimeException("Unsupported RTCP packet type.");
    }

    public String describe() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("V=").append(this.version);
        buffer.append(", P=").append(this.padding);
        buffer.append(", PT=").append(this.packetType);
        buffer.append(", Length=").append(this.length);
        switch (this.packetType) {
            case 200:
            case 201:
                buffer.append(", RC=").append(this.reportCount);
                buffer.append(", SSRC=").append(this.ssrc);
                break;
        }
        switch (this.packetType) {
            case 200:
                buffer.append(", tHiNTP=").append(this.ntpMsw);
                buffer.append(", tLoNTP=").append(this.ntpLsw);
                buffer.append(", tRTP=").append(this.rtpTimestamp);
                buffer.append(", PktCnt=").append(this.packetCount);
                buffer.append(", OctCnt=").append(this.octetCount);
                break;
        }
        return buffer.toString();
    }
}
