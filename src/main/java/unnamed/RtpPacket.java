/*
 * Wraps one packet as a byte array and reads or writes its fixed 12-byte RTP header in place,
 * rejecting header extensions when validating or writing. Beside the bytes it carries routing
 * state set by readers and buffers: the target StreamChannel and RTP/RTCP flag, the TCP
 * interleaved channel id, a delivery time and a ready mark used by RtpDeliveryBuffer. setPayload
 * builds outgoing packets padded to a 4-byte boundary, and getCachedPayloadLength validates and
 * caches the payload size used for byte accounting. Every packet is tagged KIND_VIDEO, which
 * RtspReaderThread uses to tell it from an RtspMessage.
 */
package unnamed;

//  该类起到数据包读写的作用
//  Rtp 包本质上就是 byte[]
class RtpPacket extends MediaKind {

    private byte[] data;
    private StreamChannel channel;

    //  标记为 rtp 还是 rtcp
    private boolean rtp;

    /**
     * -1 until a TCP reader assigns the channel id that dispatchInterleaved matches against
     * transport ranges.
     */
    private int interleavedChannel;
    private Timestamp33 deliveryTime;
    /**
     * -1 means not yet computed; setPayload stores it directly, getCachedPayloadLength fills it
     * lazily.
     */
    private int cachedPayloadLength;
    /**
     * False until markReady; findNextPacketTime ignores packets that are not ready.
     */
    private boolean ready;

    public RtpPacket(int len) {
        super(KIND_VIDEO);

        this.data = new byte[len];
        this.rtp = true;   //  标记默认为 rtp 包
        this.interleavedChannel = -1;
        this.cachedPayloadLength = -1;
    }

    /**
     * Header plus payload plus padding; 10 payload bytes need 2 padding bytes, giving 24.
     */
    public static int paddedLength(int pktLen) {
        return 12 + pktLen + paddingBytes(pktLen);
    }

    public static int paddingBytes(int pktLen) {
        int remain = pktLen % 4;
        return remain == 0 ? 0 : 4 - remain;
    }

    /**
     * Needs at least 12 bytes, a length divisible by 4 and no extension bit. With the padding bit
     * set the last byte is the pad count, which may not exceed 3 or the payload; 100 bytes with
     * pad count 2 give 86.
     */
    private static int computePayloadLength(RtpPacket pkt) {
        if (pkt.data.length < 12) {
            throw new RuntimeException("RTP packet too short.");
        } else if (pkt.data.length % 4 != 0) {
            throw new RuntimeException("RTP packet not aligned on 32-bit word boundary.");
        } else {
            int rh = RtspProxy.toUnsignedByte(pkt.data[0]);
            int pad = rh >>> 5 & 1;
            int ext = rh >>> 4 & 1;
            if (ext == 1) {
                throw new RuntimeException("RTP packet extension header not supported.");
            } else {
                int payloadLen = pkt.data.length - 12;
                if (pad == 1) {
                    int padCount = RtspProxy.toUnsignedByte(pkt.data[pkt.data.length - 1]);
                    if (padCount > payloadLen || padCount > 3) {
                        throw new RuntimeException("RTP packet contains invalid padding count.");
                    }

                    payloadLen -= padCount;
                }

                return payloadLen;
            }
        }
    }

    //  set packet timestamp
    public void setTimestamp(long val) {
        if (this.data.length < 12) {
            throw new RuntimeException("RTP packet too short.");
        } else {
            // Overwrites header bytes 4 to 7.
            RtspProxy.writeUint32(val, this.data, 4);
        }
    }

    public byte[] getData() { return this.data; }
    public int getLength() { return this.data.length; }

    //  设置所属流通道以及 RTP / RTCP 标记
    public void setChannel(StreamChannel channel, boolean rtp) {
        this.channel = channel;
        this.rtp = rtp;
    }

    public void setDeliveryTime(Timestamp33 timestamp33) {
        this.deliveryTime = timestamp33;
    }

    //  通过数据包，这里是指 RTP 而不是 RTCP 数据包，获得负载大小
    public int getPayloadLength() {
        int length;
        if (this.data.length <= 12) {
            length = 0;
        } else {
            length = this.data.length - 12;
            int rh = RtspProxy.toUnsignedByte(this.data[0]);

            //  padding flag
            if ((rh >>> 5 & 1) != 0) {
                length -= this.data[this.data.length - 1];
            }
        }

        return length;
    }

    //  实现 rfc3550 定义的 RtpHeader 方法，并封装成类。
    public RtpHeader parseHeader() {
        if (this.data.length < 12) {
            throw new RuntimeException("RTP packet too short.");
        } else {
            RtpHeader header = new RtpHeader();
            int rh = RtspProxy.toUnsignedByte(this.data[0]);
            header.version = rh >>> 6 & 3;
            header.padding = rh >>> 5 & 1;
            header.extension = rh >>> 4 & 1;
            header.csrcCount = rh & 15;
            rh = RtspProxy.toUnsignedByte(this.data[1]);
            header.marker = rh >>> 7 & 1;
            header.payloadType = rh & 127;
            header.sequenceNumber = RtspProxy.readUint16(this.data, 2);
            header.timestamp = RtspProxy.readUint32(this.data, 4);
            header.ssrc = RtspProxy.readUint32(this.data, 8);
            return header;
        }
    }

    //  读取序列号
    public int getSeqNum() {
        if (this.data.length < 12) {
            throw new RuntimeException("RTP packet too short.");
        } else {
            return RtspProxy.readUint16(this.data, 2);
        }
    }

    //  写入 rtp head 数据
    public void writeHeader(RtpHeader header) {
        if (this.data.length < 12) {
            throw new RuntimeException("RTP packet too short.");
        } else if (header.extension != 0) {
            throw new RuntimeException("Unsupported RTP field value: extension" + header.extension);
        } else if (header.csrcCount != 0) {
            throw new RuntimeException("Unsupported RTP field value: CSRC count" + header.csrcCount);
        } else {
            //  rtp 包第一个字节
            //  2 bit 版本号  1 bit 内容补齐 1bit rtp head 扩展 4bit CSRC 计数
            int first = (header.version & 3) << 6 | (header.padding & 1) << 5 | (header.extension & 1) << 4 | header.csrcCount & 15;
            this.data[0] = RtspProxy.toByte(first);

            int second = (header.marker & 1) << 7 | header.payloadType & 127;
            this.data[1] = RtspProxy.toByte(second);

            RtspProxy.writeUint16(header.sequenceNumber, this.data, 2);
            RtspProxy.writeUint32(header.timestamp, this.data, 4);
            RtspProxy.writeUint32(header.ssrc, this.data, 8);
        }
    }

    public void setInterleavedChannel(int channel) {
        this.interleavedChannel = channel;
    }
    public int getInterleavedChannel() {
        return this.interleavedChannel;
    }
    public StreamChannel getChannel() { return this.channel; }
    public boolean isRtp() { return this.rtp; }
    public Timestamp33 getDeliveryTime() { return this.deliveryTime; }

    public void markReady() {
        this.ready = true;
    }
    public boolean isReady() {
        return this.ready;
    }

    //  在 12 字节头之后写入负载，并按 4 字节补齐
    public void setPayload(byte[] header, byte[] data, int padding, int len) {
        int totalLen;
        if (header != null) {
            totalLen = header.length + len;
        } else {
            totalLen = len;
        }

        if (paddedLength(totalLen) > this.data.length) {
            throw new RuntimeException("RTP packet too short.");
        } else {
            int offset = 12;

            if (header != null) {
                System.arraycopy(header, 0, this.data, offset, header.length);
                offset += header.length;
            }

            System.arraycopy(data, padding, this.data, offset, len);

            int dstOffset = offset + len;

            //  4 字节对齐，最后一个补齐字节写入补齐数
            int align = paddingBytes(totalLen);
            for (int i = 0; i < align; ++i) {
                this.data[dstOffset + i] = i == align - 1 ? RtspProxy.toByte(align) : 0;
            }

            this.cachedPayloadLength = totalLen;
        }
    }

    //  记录包信息
    public void logPacket() {
        StreamChannel channel = this.getChannel();
        if (channel != null) {
            TrackInfo track = channel.getTrack();
            StringBuffer buffer = new StringBuffer();
            buffer.append(this.isRtp() ? "RTP,  " : "RTCP, ");
            buffer.append(channel.isServer() ? "S->C, " : "C->S, ");
            buffer.append(TrackInfo.typeName(track.index));
            buffer.append(", len=").append(this.getLength());
            if (this.isRtp()) {
                buffer.append(", paylen=").append(this.getPayloadLength());

                //  解析实际的 RTP 包数据
                RtpHeader header = this.parseHeader();
                if (header != null) {
                    buffer.append(", Header: ");
                    buffer.append(header.describe());
                }
            } else {
                RtcpPacket rtcpPkt = RtcpPacket.parse(this);
                if (rtcpPkt != null) {
                    buffer.append(", Data: ");
                    buffer.append(rtcpPkt.describe());
                }
            }

            AppLog.debug("RTPPacket", "Packet: " + buffer.toString());
        }
    }

    /**
     * Computed once; until a valid value is stored, each call re-runs the checks and rethrows.
     */
    public int getCachedPayloadLength() {
        if (this.cachedPayloadLength < 0) {
            this.cachedPayloadLength = computePayloadLength(this);
        }
        return this.cachedPayloadLength;
    }
}
