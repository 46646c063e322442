/*
 * Turns NAL units or whole media frames into RTP packets and hands them to a PacketListener. Any
 * payload larger than chunkSize is split over several packets with consecutive sequence numbers.
 * The last packet of each unit or frame is held as pendingPacket until the next one arrives, so
 * its marker bit can be set when the next item has type 9 or when reset flushes it. Along the way
 * it collects the SDP profile-level-id and sprop parameter sets from the first SPS and PPS. If
 * these are still missing once the timestamp moves on, it parses the video extra data instead.
 */
package unnamed;

import com.zaldevel.ndkplayer.HXFFMPEGConstants;

class RtpPacketizer implements NalSink {
    private int bufferSize;
    private int chunkSize;
    private PacketListener sink;
    private int payloadType;
    private int initialSequence;
    private int sequence;
    private RtpPacket pendingPacket;
    private RtpHeader pendingInfo;
    private boolean firstTimestampSet;
    private Timestamp33 firstTimestamp;
    private Timestamp33 timestamp;
    /**
     * Holds the SSRC passed to the constructor, which is written as every packet's SSRC.
     */
    private long clockOffset;
    private String sdpProfileLevelId;
    private boolean parameterSetsComplete;
    private boolean spsSeen;
    private boolean ppsSeen;
    /**
     * Set by a non-IDR slice (type 1) and cleared by a delimiter (type 9). Parameter sets are only
     * collected while it is false.
     */
    private boolean accessUnitOpen;
    private StringBuilder spropParams;
    private NalUnit lastNal;
    private MediaFrame lastFrame;
    /**
     * Makes the extra-data fallback in pushNalUnit run at most once.
     */
    private boolean extractionAttempted;

    private void packFrame(MediaFrame frame, int payloadOffset, int payloadLength, boolean fragmented, boolean first, boolean last, boolean mark) {
        // Frames get no FU prefix, so chunk bytes are copied as they are and only padding is added
        // to the length.
        int frameOffset = frame.getPayload().absolutePosition(payloadOffset);
        int frameLimit = Math.min(frame.getPayload().getSize(), payloadLength);
        int paddedLength = RtpPacket.paddedLength(payloadLength);
        int padding = RtpPacket.paddingBytes(payloadLength);
        RtpHeader header = new RtpHeader();
        header.version = 2;
        if (padding > 0) {
            header.padding = 1;
        }
        header.payloadType = this.payloadType;
        header.ssrc = this.clockOffset;
        header.sequenceNumber = this.sequence;
        header.timestamp = 0;
        RtpPacket packet = new RtpPacket(paddedLength);
        if (frame.frameType == 5) {
            packet.markReady();
        }
        packet.setDeliveryTime(this.timestamp);
        packet.writeHeader(header);
        packet.setPayload(null, frame.getPayload().getData(), frameOffset, frameLimit);
        // When mark is set, the packet is kept unsent so that finishFramePacket can decide its
        // marker bit. Other packets are sent at once.
        if (mark) {
            this.pendingPacket = packet;
            this.pendingInfo = header;
        } else {
            packet.writeHeader(header);
            if (this.sink != null) {
                this.sink.onPacket(packet);
            }
        }
    }

    private void packNal(NalUnit unit, int payloadOffset, int payloadLength, boolean fragmented, boolean first, boolean last, boolean mark) {
        int nalOffset = unit.payload.absolutePosition(payloadOffset);
        int nalLimit = Math.min(unit.payload.getSize(), payloadLength);
        if (fragmented) {
            if (first) {
                // the first fragment drops the NAL header byte, which the FU header carries
                nalOffset++;
                nalLimit--;
                // The packet still grows by one byte, because two prefix bytes replace one header
                // byte.
                payloadLength++;
            } else {
                // Later fragments carry the whole chunk after the two-byte prefix, so the payload
                // grows by two.
                payloadLength += 2;
            }
        }
        int paddedLength = RtpPacket.paddedLength(payloadLength);
        int padding = RtpPacket.paddingBytes(payloadLength);
        RtpHeader header = new RtpHeader();
        header.version = 2;
        if (padding > 0) {
            header.padding = 1;
        }
        header.payloadType = this.payloadType;
        header.ssrc = this.clockOffset;
        header.sequenceNumber = this.sequence;
        header.timestamp = 0;
        byte[] fuPrefix = null;
        if (fragmented) {
            // FU-A indicator (type 28) and FU header with start/end bits
            fuPrefix = new byte[2];
            // The indicator keeps the unit's forbidden bit and refIdc with type 28. For example,
            // refIdc 3 gives 0x7C.
            fuPrefix[0] = RtspProxy.toByte((unit.refIdc & 3) << 5 | 28 | (unit.forbiddenBit & 1) << 7);
            int fuHeader = unit.nalUnitType & 31;
            if (first) {
                // The start bit goes on the first fragment and the end bit on the last. For a type
                // 5 unit in two fragments, the headers are 0x85 and then 0x45.
                fuHeader |= 128;
            }
            if (last) {
                fuHeader |= 64;
            }
            fuPrefix[1] = RtspProxy.toByte(fuHeader);
        }
        RtpPacket packet = new RtpPacket(paddedLength);
        // An IDR slice (type 5) is flagged on the packet through markReady.
        if (unit.nalUnitType == 5) {
            packet.markReady();
        }
        packet.setDeliveryTime(this.timestamp);
        packet.writeHeader(header);
        packet.setPayload(fuPrefix, unit.payload.getData(), nalOffset, nalLimit);
        if (mark) {
            this.pendingPacket = packet;
            this.pendingInfo = header;
        } else {
            packet.writeHeader(header);
            if (this.sink != null) {
                this.sink.onPacket(packet);
            }
        }
    }

    private void finishFramePacket(MediaFrame frame) {
        if (this.pendingPacket != null) {
            // The marker is set only on a flush from reset (null) or when the following item has
            // type 9, so the last packet before each delimiter carries it.
            if (frame == null || frame.frameType == 9) {
                this.pendingInfo.marker = 1;
            }
            this.pendingPacket.writeHeader(this.pendingInfo);
            if (this.sink != null) {
                this.sink.onPacket(this.pendingPacket);
            }
            this.pendingPacket = null;
            this.pendingInfo = null;
        }
    }

    private void finishNalPacket(NalUnit unit) {
        if (this.pendingPacket != null) {
            if (unit == null || unit.nalUnitType == 9) {
                this.pendingInfo.marker = 1;
            }
            this.pendingPacket.writeHeader(this.pendingInfo);
            if (this.sink != null) {
                this.sink.onPacket(this.pendingPacket);
            }
            this.pendingPacket = null;
            this.pendingInfo = null;
        }
    }

    private void setLastFrame(MediaFrame frame) {
        this.lastFrame = frame;
    }

    private void trackParameterSets(NalUnit unit) {
        // The profile-level-id is the hex of the first three payload bytes of the first SPS that
        // has at least three bytes.
        if (this.sdpProfileLevelId == null && unit.nalUnitType == 7 && unit.payloadLength() >= 3) {
            this.sdpProfileLevelId = unit.payloadHex(0, 3);
        }
        if (!this.parameterSetsComplete && unit.payloadLength() > 0 && !this.accessUnitOpen) {
            switch (unit.nalUnitType) {
                case 7:
                    if (!this.spsSeen) {
                        appendSpropParam(unit);
                        this.spsSeen = true;
                    }
                    break;
                case 8:
                    // A PPS is kept only when it comes right after an SPS, once the first SPS has
                    // been kept. The sprop list therefore holds one SPS and then one PPS.
                    if (this.spsSeen && !this.ppsSeen && this.lastNal != null && this.lastNal.nalUnitType == 7) {
                        appendSpropParam(unit);
                        this.ppsSeen = true;
                    }
                    break;
            }
            // Once both have been seen, collection stops and getSpropParameterSets starts
            // returning the list.
            if (this.spsSeen && this.ppsSeen) {
                this.parameterSetsComplete = true;
            }
        }
        switch (unit.nalUnitType) {
            case 1:
                this.accessUnitOpen = true;
                break;
            case 9:
                this.accessUnitOpen = false;
                break;
        }
        this.lastNal = unit;
    }

    private void setFrameTimestamp(MediaFrame frame) {
        this.timestamp = frame.getTimestamp();
        if (!this.firstTimestampSet) {
            this.firstTimestamp = this.timestamp;
            this.firstTimestampSet = true;
        }
    }

    private void appendSpropParam(NalUnit unit) {
        if (this.spropParams.length() > 0) {
            this.spropParams.append(",");
        }
        // Each set is the Base64 of its whole payload, and sets are comma-separated, for example
        // "A,B" for SPS A followed by PPS B.
        this.spropParams.append(unit.payloadString(0, unit.payloadLength()));
    }

    private void setNalTimestamp(NalUnit unit) {
        this.timestamp = unit.getTimestamp();
        if (!this.firstTimestampSet) {
            this.firstTimestamp = this.timestamp;
            this.firstTimestampSet = true;
        }
    }

    private void extractFromExtraData() {
        this.accessUnitOpen = false;

        // The extra data comes as a hex string. Bytes 6 and 7 hold the SPS length, so they sit at
        // characters 12 to 15, and the SPS hex starts at character 16.
        String extra = RtspProxy.fileParser.getExtraData(HXFFMPEGConstants.AVMEDIA_TYPE_VIDEO);
        AppLog.debug("NALUnitRTPPacketizer", " ExtractedStreamPropertiesByFFMpeg get extradata : \n " + extra + "size :" + extra.length());
        if (extra.length() < 16) {
            AppLog.debug("NALUnitRTPPacketizer", "can't get enough data from extra data");
        } else {
            byte[] t = HexCodec.decodeHex(extra.substring(12, 16));
            if (t == null) {
                AppLog.debug("NALUnitRTPPacketizer", "can't get size of SPS from extra data");
            } else {
                // Big-endian length. For example, hex 0019 gives 25, so the SPS spans characters
                // 16 up to 66.
                int spslen = (t[0] & 0xFF) * 256 + (t[1] & 0xFF);
                t = HexCodec.decodeHex(extra.substring(16, (spslen * 2) + 16));
                ByteSlice spsSlice = new ByteSlice(t, 0, spslen);
                NalUnit nuSPS = new NalUnit(spsSlice);
                if (7 == nuSPS.nalUnitType) {
                    AppLog.debug("NALUnitRTPPacketizer", "nuSPS.m_NALUnitType: TYPE_SEQUENCE_PARAMETER_SET");
                }
                trackParameterSets(nuSPS);
                // After the SPS, one byte (two hex characters) is skipped before the two-byte PPS
                // length, and the PPS bytes follow it.
                int offset = (spslen * 2) + 16;
                t = HexCodec.decodeHex(extra.substring(offset + 2, offset + 4 + 2));
                int pplen = (t[0] & 0xFF) * 256 + (t[1] & 0xFF);
                t = HexCodec.decodeHex(extra.substring(offset + 4 + 2, pplen * 2 + offset + 4 + 2));
                ByteSlice ppsSlice = new ByteSlice(t, 0, pplen);
                NalUnit nuPPS = new NalUnit(ppsSlice);
                if (8 == nuPPS.nalUnitType) {
                    AppLog.debug("NALUnitRTPPacketizer", "nuPPS.m_NALUnitType: TYPE_PICTURE_PARAMETER_SET");
                }
                trackParameterSets(nuPPS);
                // Set true at the end, so parameter sets from the stream are ignored until a
                // delimiter (type 9) clears it.
                this.accessUnitOpen = true;
            }
        }
    }

    public RtpPacketizer(PacketListener sink, int payloadType, int sequence, int ssrc) {
        this.sink = sink;
        this.payloadType = payloadType;
        this.initialSequence = sequence;
        this.sequence = this.initialSequence;
        this.firstTimestampSet = false;
        this.firstTimestamp = Timestamp33.zero();
        this.timestamp = Timestamp33.zero();
        this.clockOffset = ssrc;
        this.parameterSetsComplete = false;
        this.spsSeen = false;
        this.ppsSeen = false;
        this.accessUnitOpen = false;
        this.spropParams = new StringBuilder();
        this.extractionAttempted = false;
        // -1 selects the default 32768-byte buffer.
        this.setBufferSize(-1);
    }

    public void reset() {
        this.finishNalPacket(null);
        this.lastNal = null;
        this.accessUnitOpen = false;
    }

    public void setBufferSize(int size) {
        if (size >= 0) {
            // Sizes are clamped to the range 16384 to 32768. chunkSize then leaves 12 header bytes
            // and 2 FU prefix bytes and rounds down to a multiple of four, so 32768 gives 32752.
            this.bufferSize = Math.min(Math.max(size, 16384), 32768);
        } else {
            this.bufferSize = 32768;
        }
        this.chunkSize = ((this.bufferSize - 12) - 2) / 4 * 4;
    }

    public void pushFrame(MediaFrame frame) {
        setFrameTimestamp(frame);
        setLastFrame(frame);
        // A frame that fits goes out as one packet held as pending. The previous pending packet is
        // flushed first, so packet order is kept.
        if (frame.payloadLength() <= this.chunkSize) {
            finishFramePacket(frame);
            packFrame(frame, 0, frame.payloadLength(), false, true, true, true);
            this.sequence = RtpHeader.nextSequence(this.sequence);
            return;
        }

        int chunk = this.chunkSize;
        finishFramePacket(frame);
        int remaining = frame.payloadLength();
        int position = 0;
        while (remaining > 0) {
            int length = Math.min(remaining, chunk);
            remaining -= length;
            boolean first = position == 0;
            boolean last = remaining == 0;
            packFrame(frame, position, length, true, first, last, last);
            position += length;
            this.sequence = RtpHeader.nextSequence(this.sequence);
        }
    }

    public void pushNalUnit(NalUnit unit) {
        setNalTimestamp(unit);
        trackParameterSets(unit);
        // The fallback runs once, at the first unit whose timestamp is greater than the first one
        // seen. Every unit sharing the first timestamp has been tracked by then.
        if (!this.extractionAttempted && this.firstTimestampSet && this.timestamp.getValue() > this.firstTimestamp.getValue()) {
            this.extractionAttempted = true;
            if (!hasExtractedStreamProperties()) {
                extractFromExtraData();
            }
        }
        int chunk = this.chunkSize;
        if (unit.payloadLength() <= chunk) {
            // finishNalPacket sees the new unit before anything is packed, so the previous unit's
            // last packet takes its marker from this unit's type.
            finishNalPacket(unit);
            packNal(unit, 0, unit.payloadLength(), false, true, true, true);
            this.sequence = RtpHeader.nextSequence(this.sequence);
            return;
        }

        finishNalPacket(unit);
        int remaining = unit.payloadLength();
        int position = 0;
        while (remaining > 0) {
            int length = Math.min(remaining, chunk);
            remaining -= length;
            boolean first = position == 0;
            boolean last = remaining == 0;
            // Each fragment advances the sequence number, and only the last fragment is held back
            // as pending.
            packNal(unit, position, length, true, first, last, last);
            position += length;
            this.sequence = RtpHeader.nextSequence(this.sequence);
        }
    }

    public int getBufferSize() {
        return this.bufferSize;
    }

    public int getPayloadType() {
        return this.payloadType;
    }

    public int getInitialSequence() {
        return this.initialSequence;
    }

    public Timestamp33 getFirstTimestamp() {
        return this.firstTimestamp;
    }

    public String getProfileLevelId() {
        // Returns an empty string until a qualifying SPS has been seen.
        return this.sdpProfileLevelId != null ? this.sdpProfileLevelId : "";
    }

    public String getSpropParameterSets() {
        return this.parameterSetsComplete ? this.spropParams.toString() : "";
    }

    public boolean hasExtractedStreamProperties() {
        boolean extracted = true;
        AppLog.debug("NALUnitRTPPacketizer", "in hasExtractedStreamProperties  m_extractedFirstPresentationTimestamp:" + this.firstTimestampSet + "m_sdpProfileLevelId :" + this.sdpProfileLevelId + "m_extractedSDPSpropParameterSets" + this.parameterSetsComplete);
        // Codec id 13 counts as extracted without further checks, and any other id except 28
        // counts as not extracted. An id of 28, or missing metadata, requires a first timestamp, a
        // profile-level-id and complete parameter sets.
        if (RtspProxy.avMeta != null && RtspProxy.avMeta.mVideoCodecId != 28) {
            if (RtspProxy.avMeta.mVideoCodecId != 13) {
                AppLog.debug("NALUnitRTPPacketizer", "in the  hasExtractedStreamProperties: avMeta.mVideoCodecId != MPEG4 or H264 ");
                extracted = false;
            }
        } else if (!this.firstTimestampSet || this.sdpProfileLevelId == null || !this.parameterSetsComplete) {
            extracted = false;
        }
        return extracted;
    }
}
