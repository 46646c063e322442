/*
 * Decodes one PES packet header step by step from a ByteBuilder, then counts the payload that
 * follows it. parse() runs three stages in fixed order: the start code, the three fixed
 * optional-header bytes, then the variable header fields. Each stage returns without consuming
 * anything when too few bytes are buffered, so the caller can append more data and call parse()
 * again until isComplete(). The flags headerParsed, optionalParsed and complete record how far
 * parsing got. Afterwards consumePayload() and isLengthReached() count bytes against packetLength
 * so the reader knows where the packet ends.
 */
package unnamed;

class PesPacket {

    public int sequence;
    public int streamId;
    public int packetLength;
    public long pts;
    public long dts;
    private int bytesParsed;
    public int scramblingControl;
    public int priority;
    public int dataAlignment;
    public int copyright;
    public int originalOrCopy;
    public int ptsDtsFlags;
    public int escrFlag;
    public int esRateFlag;
    public int dsmTrickModeFlag;
    public int additionalCopyInfoFlag;
    public int crcFlag;
    public int extensionFlag;
    public int headerDataLength;
    public long escrBase;
    public long escrExtension;
    public int esRate;
    public int trickModeControl;
    public int trickFieldId;
    public int trickIntraSliceRefresh;
    public int trickFrequencyTruncation;
    public int trickSlowControl;
    public int additionalCopyInfo;
    public int previousCrc;
    public int privateDataFlag;
    public int packHeaderFlag;
    public int sequenceCounterFlag;
    public int pstdBufferFlag;
    public int extension2Flag;
    public byte[] privateData;
    public int packFieldLength;
    public int sequenceCounter;
    public int mpegIdentifier;
    public int originalStuffingLength;
    public int pstdBufferScale;
    public int pstdBufferSize;
    public int extension2Length;
    public int streamIdExtensionFlag;
    public int streamIdExtension;

    private boolean headerParsed;
    private boolean optionalParsed;
    private boolean complete;
    /**
     * Bytes counted against packetLength: the optional header bytes plus the payload handed out by
     * consumePayload. It starts at 0 right after the length field, which is where packetLength is
     * measured from.
     */
    private int payloadRead;

    /**
     * Returns false for the stream ids whose PES packets carry no optional header under MPEG-2
     * systems rules, so their payload begins right after the 6-byte start. Every other id has the
     * optional header.
     */
    public static boolean hasOptionalHeader(int streamId) {
        boolean hasOptionalHeader = true;
        switch (streamId) {
            case 0xBC: /* program_stream_map */
            case 0xBE: /* padding_stream */
            case 0xBF: /* private_stream_2 */
            case 0xF0: /* ECM_stream */
            case 0xF1: /* EMM_stream */
            case 0xF2: /* DSMCC_stream */
            case 0xF8: /* ITU-T Rec. H.222.1 type E stream */
            case 0xFF: /* program_stream_directory */
                hasOptionalHeader = false;
                break;
            default:
                hasOptionalHeader = true;
                break;
        }
        return hasOptionalHeader;
    }

    /**
     * if first 24 bits of packet != 0x000001 then no start code found
     * 
     * @param buffer
     */
    private void parseStartCode(ByteBuilder buffer) {
        // Waits until all 6 fixed bytes are buffered (3-byte prefix, stream id, 2-byte length)
        // before reading anything. It does nothing once the header is parsed, so repeated parse()
        // calls are harmless.
        if ((this.headerParsed) || (buffer.remaining() < 6)) {
            return;
        }
        byte[] bytes = new byte[6];
        buffer.readBytes(bytes, 0, bytes.length);
        int prefix = RtspProxy.readUint16(bytes, 0);
        int code = RtspProxy.toUnsignedByte(bytes[2]);
        // The first two bytes must be zero and the third must be 1. Any other value throws, and by
        // then the six bytes have already been taken from the buffer.
        if ((prefix == 0) && (code == 1)) {
            this.streamId = RtspProxy.toUnsignedByte(bytes[3]);
            this.packetLength = RtspProxy.readUint16(bytes, 4);
            this.bytesParsed = 0;
            this.payloadRead = 0;
            this.headerParsed = true;
        } else {
            throw new RuntimeException(
                    "Expected PES packet_start_code_prefix 0x000001");
        }
    }

    /**
     * Only stream id 0xBE (padding) is excluded; isFramedStream uses this so padding packets yield
     * no payload.
     */
    public static boolean isNotPaddingStream(int i) {
        return (i != 0xBE);
    }

    /**
     * Runs only after the start code, and only once. For streams without the optional header it
     * marks the whole header complete, so the extension stage is skipped too.
     */
    private void parseOptionalHeader(ByteBuilder buffer) {
        if ((!this.headerParsed) || (this.optionalParsed)) {
            return;
        }
        if (hasOptionalHeader(this.streamId) == false) {
            this.optionalParsed = true;
            this.complete = true;
            return;
        }
        if (buffer.remaining() < 3) {
            return;
        }
        byte[] bytes = new byte[3];
        buffer.readBytes(bytes, 0, bytes.length);
        int i = RtspProxy.toUnsignedByte(bytes[0]);

        // The two top marker bits of this byte are not stored. Bits 5-4 give scrambling control,
        // and the remaining bits are single flags.
        this.scramblingControl = ((i >>> 4) & 3);
        this.priority = ((i >>> 3) & 1);
        this.dataAlignment = ((i >>> 2) & 1);
        this.copyright = ((i >>> 1) & 1);
        this.originalOrCopy = (i & 1);

        i = RtspProxy.toUnsignedByte(bytes[1]);

        // ptsDtsFlags keeps both bits: 2 means PTS only and 3 means PTS and DTS. These values
        // decide what parseHeaderExtension reads.
        this.ptsDtsFlags = ((i >>> 6) & 3);
        this.escrFlag = ((i >>> 5) & 1);
        this.esRateFlag = ((i >>> 4) & 1);
        this.dsmTrickModeFlag = ((i >>> 3) & 1);
        this.additionalCopyInfoFlag = ((i >>> 2) & 1);
        this.crcFlag = ((i >>> 1) & 1);
        this.extensionFlag = (i & 1);

        i = RtspProxy.toUnsignedByte(bytes[2]);

        // headerDataLength is the number of optional field bytes that follow, stuffing included.
        // Both those bytes and these three are added to payloadRead.
        this.headerDataLength = i;
        this.bytesParsed += 3;
        this.payloadRead += 3;
        this.optionalParsed = true;
    }

    /**
     * Reads the whole variable header block in one go once headerDataLength bytes are buffered,
     * then walks it with the count cursor in the order the flags define. Each field that is
     * present moves count forward by its size, so the field order here must match the bitstream.
     * Trailing stuffing is consumed because the full block was read. For example, ptsDtsFlags 3
     * with esRateFlag 1 puts the PTS at 0, the DTS at 5 and the ES rate at 10.
     */
    private void parseHeaderExtension(ByteBuilder buffer) {
        if ((!this.optionalParsed) || (this.complete)) {
            return;
        }
        int count;
        count = 0;
        // A zero-length block means there are no optional fields, so the header is complete with
        // nothing more to read.
        if (this.headerDataLength == 0) {
            this.complete = true;
            return;
        }

        // Like the other stages, this returns without consuming anything until the whole block is
        // available.
        if (buffer.remaining() < this.headerDataLength) {
            return;
        }
        int k;
        byte[] bytes = new byte[this.headerDataLength];
        buffer.readBytes(bytes, 0, bytes.length);
        count = 0;
        // Bit 2 set means a PTS is present. The DTS is read only when both bits are set (value 3);
        // value 1 reads nothing.
        if ((this.ptsDtsFlags & 2) != 0) {
            this.pts = RtspProxy.readPts(bytes, 0);
            count += 5;
            if ((this.ptsDtsFlags & 3) == 3) {
                this.dts = RtspProxy.readPts(bytes, 5);
                count += 5;
            }
        }
        if (this.escrFlag == 1) {
            this.escrBase = RtspProxy.readDts(bytes, count);
            // The ESCR takes 6 bytes. The 9-bit extension comes from bytes 4-5, shifted past the
            // trailing marker bit.
            this.escrExtension = ((RtspProxy.readUint16(bytes, (count + 4)) >>> 1) & 0x1FF);

            count += 6;
        }
        if (this.esRateFlag == 1) {
            k = RtspProxy.readUint16(bytes, count);
            // The ES rate is 22 bits spread over 3 bytes: the low 15 bits of the first two bytes
            // shifted left by 7, joined with the top 7 bits of the third byte, whose lowest bit is
            // a marker.
            k = ((k & 0x7FFF) << 7);
            k |= ((RtspProxy.toUnsignedByte(bytes[(count + 2)]) >>> 1) & 0x7F);
            this.esRate = k;
            count += 3;
        }
        if (this.dsmTrickModeFlag == 1) {
            k = RtspProxy.toUnsignedByte(bytes[count++]);
            this.trickModeControl = ((k >>> 5) & 7);
            // How the remaining five bits are read depends on the 3-bit control value. Modes 0 and
            // 3 carry field id, intra-slice refresh and frequency truncation; mode 2 carries only
            // the field id; modes 1 and 4 carry a 5-bit slow control value. Any other value leaves
            // these fields unchanged.
            if ((this.trickModeControl == 0) || (this.trickModeControl == 3)) {
                this.trickFieldId = ((k >>> 3) & 3);
                this.trickIntraSliceRefresh = ((k >>> 2) & 1);
                this.trickFrequencyTruncation = (k & 3);
            } else if (this.trickModeControl == 2) {
                this.trickFieldId = ((k >>> 3) & 3);
            } else if ((this.trickModeControl == 1) || (this.trickModeControl == 4)) {
                this.trickSlowControl = (k & 0x1F);
            }
        }
        if (this.additionalCopyInfoFlag == 1) {
            k = RtspProxy.toUnsignedByte(bytes[count]);
            count++;
            this.additionalCopyInfo = (k & 0x7F);
        }
        if (this.crcFlag == 1) {
            k = RtspProxy.readUint16(bytes, count);
            this.previousCrc = k;
            count += 2;
        }
        if (this.extensionFlag == 1) {
            k = RtspProxy.toUnsignedByte(bytes[count++]);
            this.privateDataFlag = ((k >>> 7) & 1);
            this.packHeaderFlag = ((k >>> 6) & 1);
            this.sequenceCounterFlag = ((k >>> 5) & 1);
            this.pstdBufferFlag = ((k >>> 4) & 1);
            this.extension2Flag = (k & 1);
            if (this.privateDataFlag == 1) {
                byte[] i = new byte[16];
                System.arraycopy(bytes, count, i, 0, 16);
                this.privateData = i;
                count += 16;
            }
            // The pack header itself is skipped: only its length is kept, and count jumps past it.
            if (this.packHeaderFlag == 1) {
                k = RtspProxy.toUnsignedByte(bytes[count]);
                count++;
                this.packFieldLength = k;
                count += this.packFieldLength;
            }
            if (this.sequenceCounterFlag == 1) {
                k = RtspProxy.toUnsignedByte(bytes[count]);
                count++;
                this.sequenceCounter = (k & 0x7F);
                k = RtspProxy.toUnsignedByte(bytes[count]);
                count++;
                this.mpegIdentifier = ((k >>> 6) & 1);
                this.originalStuffingLength = (k & 0x3F);
            }
            if (this.pstdBufferFlag == 1) {
                k = RtspProxy.readUint16(bytes, count);
                count += 2;
                this.pstdBufferScale = ((k >>> 13) & 1);
                this.pstdBufferSize = (k & 0x1FFF);
            }
            if (this.extension2Flag == 1) {
                k = RtspProxy.toUnsignedByte(bytes[count]);
                count++;
                this.extension2Length = (k & 0x7F);
                if (this.extension2Length > 0) {
                    k = RtspProxy.readUint16(bytes, count);
                    count++;
                    this.streamIdExtensionFlag = ((k >>> 7) & 1);
                    if (this.streamIdExtensionFlag == 0) {
                        this.streamIdExtension = (k & 0x7F);
                    }
                    int i;
                    i = count + (this.extension2Length - 1);
                }
            }
        }
        // Counting the whole block rather than count keeps payloadRead in step with the bytes
        // actually taken from the buffer, stuffing included.
        this.bytesParsed += this.headerDataLength;
        this.payloadRead += this.headerDataLength;
        this.complete = true;
    }

    /**
     * Returns the PTS only when the PTS flag bit is set, and a zero timestamp otherwise.
     */
    public Timestamp33 getTimestamp() {
        return ((this.ptsDtsFlags & 2) != 0) ? new Timestamp33(this.pts)
                : Timestamp33.zero();
    }

    /**
     * Each stage does nothing until the one before it is done, so calling all three every time
     * moves as far as the buffered bytes allow.
     */
    public void parse(ByteBuilder buffer) {
        parseStartCode(buffer);
        parseOptionalHeader(buffer);
        parseHeaderExtension(buffer);
    }

    public boolean isComplete() {
        return ((this.headerParsed) && (this.optionalParsed) && (this.complete));
    }

    /**
     * Returns how many of the offered bytes belong to this packet and adds them to payloadRead; a
     * non-framed packet gets 0. With packetLength 0 (unbounded) every byte is accepted. For
     * example, packetLength 100 with 8 header bytes already counted makes consumePayload(184)
     * return min(184, 92) = 92.
     */
    public int consumePayload(int length) {
        int bytesToCopy = 0;
        if (isFramedStream()) {
            if (this.packetLength == 0) {
                bytesToCopy = length;
                this.payloadRead += length;
            } else {
                bytesToCopy = Math.max(0, this.packetLength - this.payloadRead);
                bytesToCopy = Math.min(length, bytesToCopy);
                this.payloadRead += bytesToCopy;
            }
        }
        return bytesToCopy;
    }

    public boolean isFramedStream() {
        return ((this.headerParsed) && (isNotPaddingStream(this.streamId)));
    }

    /**
     * True for packets with no payload to track (header not parsed, or padding), so the reader
     * finishes them at once. An unbounded packet (length 0) is never reported as reached here.
     */
    public boolean isLengthReached() {
        boolean lengthReached = true;
        if (isFramedStream()) {
            if (this.packetLength == 0)
                lengthReached = false;
            else if (this.payloadRead >= this.packetLength)
                lengthReached = true;
            else
                lengthReached = false;
        }
        return lengthReached;
    }

    /**
     * sequence is the reader's running PES index.
     */
    public PesPacket(int sequence) {
        this.sequence = sequence;
    }

}
