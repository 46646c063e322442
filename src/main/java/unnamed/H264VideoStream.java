/*
 * Turns video data into NalUnit or MediaFrame objects for a NalSink. In the file path, onPesData()
 * receives a whole frame with its 90 kHz timestamp. For codec id 13 it sends the frame unsplit as
 * a MediaFrame. For codec id 28 it splits the frame into NAL units, at start codes (type 10) or by
 * 4-byte length prefixes (type 11), stamps each unit with the frame time and pushes it. In the PES
 * path, onPesPacket() feeds payload bytes through a NalSplitter and groups the units into batches
 * that begin at each H.264 access unit delimiter (type 9). A batch is pushed when the next one
 * starts or when the stream is flushed.
 */
package unnamed;

class H264VideoStream extends PesReader
{
    /**
     * The last two PesPackets seen by onPesPacket, with how many batches were started from units
     * of each.
     */
    private PesPacket currentGroup;
    private PesPacket previousGroup;
    private int currentCount;
    private int previousCount;
    /**
     * Units collected for one access unit, all stamped with the batch timestamp when pushed; null
     * while no batch is open.
     */
    private PacketBatch pendingBatch;
    private Timestamp33 firstTimestamp;
    private Timestamp33 lastTimestamp;
    private NalSink sink;
    /**
     * Carries partial NAL bytes from one onPesPacket call to the next.
     */
    private NalSplitter parserState;
    private int totalBytes;
    private int bytesPending;
    public int frameCount;
    private int frameCounter;
    /**
     * Timestamp of the last frame accepted by onPesData; a frame with the same value is skipped as
     * a duplicate. It starts at -1, so a real first timestamp never matches.
     */
    private long currentPts;
    private long ptsDelta;
    private int packetCount;
    
    public H264VideoStream(final int streamId, final NalSink sink) {
        super(streamId);
        this.totalBytes = 0;
        this.bytesPending = 0;
        this.frameCount = 0;
        this.currentPts = -1L;
        this.ptsDelta = 0L;
        this.sink = sink;
        this.parserState = new NalSplitter();
        this.frameCounter = 0;
        this.lastTimestamp = Timestamp33.zero();
    }
    
    /**
     * Pushes every unit of the open batch to the sink with the batch timestamp, counts each one,
     * and closes the batch; does nothing if no batch is open.
     */
    private void clearBuffer() {
        if (this.pendingBatch != null) {
            final Timestamp33 timestamp = this.pendingBatch.timestamp;
            for (int i = 0; i < this.pendingBatch.packets.size(); ++i) {
                final NalUnit nalUnit = this.pendingBatch.packets.get(i);
                nalUnit.setTimestamp(timestamp);
                if (this.sink != null) {
                    this.sink.pushNalUnit(nalUnit);
                }
                ++this.frameCounter;
            }
            this.pendingBatch = null;
        }
    }
    
    /**
     * A type 9 unit always opens a new batch and pushes the previous one. Any other unit opens a
     * batch only if none is open, so units before the first delimiter are still grouped. The unit
     * is then added to the open batch.
     */
    private void appendFrame(final NalSplitResult nalSplitResult) {
        final NalUnit nalUnit = new NalUnit(nalSplitResult.payloads);
        final PesPacket source = nalSplitResult.source;
        final Timestamp33 timestamp = source.getTimestamp();
        if (this.firstTimestamp == null) {
            this.firstTimestamp = timestamp;
        }
        if (nalUnit.nalUnitType != 9 && this.pendingBatch == null) {
            this.startNewGroup(nalSplitResult, timestamp);
        }
        if (nalUnit.nalUnitType == 9) {
            this.lastTimestamp = timestamp;
            this.startNewGroup(nalSplitResult, timestamp);
        }
        this.pendingBatch.packets.add(nalUnit);
    }
    
    /**
     * Counts the new batch against whichever of the two tracked PesPackets produced it, then
     * pushes the old batch before replacing it, so one batch never holds units from two
     * timestamps.
     */
    private void startNewGroup(final NalSplitResult nalSplitResult, final Timestamp33 timestamp) {
        final PesPacket source = nalSplitResult.source;
        if (source == this.currentGroup) {
            ++this.currentCount;
        }
        else if (source == this.previousGroup) {
            ++this.previousCount;
        }
        this.clearBuffer();
        (this.pendingBatch = new PacketBatch()).timestamp = timestamp;
    }
    
    @Override
    protected void onPesData(final long pts, final ByteSlice byteSlice, final int videoType) {
        final PesPacket pesPacket = new PesPacket(0);
        pesPacket.pts = pts;
        if (byteSlice != null) {
            this.totalBytes += byteSlice.getSize();
        }
        // Codec id 13: each new video frame (stream index 1 of the shared RtspProxy.avPacket) goes
        // to the sink whole as a MediaFrame, and types 10 and 11 are handled alike.
        if (RtspProxy.avMeta.mVideoCodecId == 13) {
            try {
                AppLog.debug("H264VideoStream", "MPEG4 pts : " + pts);
                if (this.currentPts != pts) {
                    if (videoType == 10 || videoType == 11) {
                        this.ptsDelta = pts - this.currentPts;
                        this.currentPts = pts;
                        if (RtspProxy.avPacket.mStreamIndex == 1) {
                            final MediaFrame mediaFrame = new MediaFrame(byteSlice);
                            mediaFrame.setTimestamp(new Timestamp33(this.currentPts));
                            if (this.sink != null) {
                                this.sink.pushFrame(mediaFrame);
                            }
                            ++this.packetCount;
                        }
                    }
                }
                else {
                    AppLog.debug("H264VideoStream", " FFMPEG video packet m_PTS: " + this.currentPts);
                }
            }
            catch (Exception ex) {
                AppLog.debug("H264VideoStream", " process video packet exception e: " + ex);
            }
        }
        else if (RtspProxy.avMeta.mVideoCodecId == 28) {
            try {
                if (this.currentPts == pts) {
                    AppLog.debug("H264VideoStream", " m_PTS: (m_currentPts == pts return)" + this.currentPts);
                }
                else if (videoType == 10) {
                    this.currentPts = pts;
                    final Timestamp33 timestamp = new Timestamp33(pts);
                    if (RtspProxy.avPacket.mStreamIndex == 1) {
                        // Scans for start codes: a run of zero bytes followed by a 1 begins a
                        // unit. Before the first unit, only a 1 after at least three zeros counts.
                        // After that, two zeros are enough, and they also end the current unit.
                        this.pendingBatch = new PacketBatch();
                        // Split the byte stream at its start codes
                        final byte[] data = byteSlice.getData();
                        final int end = byteSlice.getEnd();
                        int i = byteSlice.getOffset();
                        int zeroCount = 0;
                        int nalEnd = 0;
                        int nalStart = 0;
                        int skipped = 0;
                        int nalComplete = 0;
                        boolean started = false;
                        // Example: 00 00 00 01 65 AA 00 00 01 41 BB starts a unit at offset 4. The
                        // 1 at offset 8 ends it at offset 6, giving 65 AA, and the bytes after the
                        // loop give the final unit 41 BB.
                        while (i < end) {
                            switch (data[i]) {
                                case 1: {
                                    if (started) {
                                        if (zeroCount >= 2) {
                                            nalComplete = 1;
                                            nalEnd = i - zeroCount;
                                        }
                                        else {
                                            skipped += ++zeroCount;
                                            zeroCount = 0;
                                        }
                                        break;
                                    }
                                    if (zeroCount >= 3) {
                                        final int min = Math.min(3, 0);
                                        final int startCodeLength = min + 1;
                                        skipped += 0 - min;
                                        zeroCount = 0;
                                        nalStart = i + 1;
                                        started = true;
                                        break;
                                    }
                                    skipped += ++zeroCount;
                                    zeroCount = 0;
                                    break;
                                }
                                default: {
                                    skipped += ++zeroCount;
                                    zeroCount = 0;
                                    break;
                                }
                                case 0: {
                                    ++zeroCount;
                                    break;
                                }
                            }
                            if (nalComplete != 0) {
                                nalComplete = 0;
                                zeroCount = 0;
                                final NalUnit nalUnit = new NalUnit(new ByteSlice(byteSlice.getData(), nalStart, nalEnd - nalStart));
                                nalStart = i + 1;
                                nalEnd = 0;
                                if (this.firstTimestamp == null) {
                                    this.firstTimestamp = timestamp;
                                }
                                this.pendingBatch.packets.add(nalUnit);
                            }
                            ++i;
                        }
                        // Bytes after the last start code form the final unit; if no start code
                        // was found, nothing is pushed.
                        if (started && end > nalStart) {
                            final NalUnit lastNalUnit = new NalUnit(new ByteSlice(byteSlice.getData(), nalStart, end - nalStart));
                            this.pendingBatch.packets.add(lastNalUnit);
                        }
                        // Every unit of the frame gets the frame's timestamp and is pushed in
                        // order, and the batch is then dropped.
                        for (int j = 0; j < this.pendingBatch.packets.size(); ++j) {
                            final NalUnit nalUnit = this.pendingBatch.packets.get(j);
                            nalUnit.setTimestamp(timestamp);
                            if (this.sink != null) {
                                this.sink.pushNalUnit(nalUnit);
                            }
                        }
                        ++this.frameCounter;
                        this.pendingBatch = null;
                    }
                    else {
                        AppLog.debug("H264VideoStream", " readNextPacket :packet.mStreamIndex = " + RtspProxy.avPacket.mStreamIndex);
                    }
                }
                else if (videoType == 11) {
                    this.currentPts = pts;
                    final Timestamp33 timestamp = new Timestamp33(pts);
                    if (RtspProxy.avPacket.mStreamIndex == 1) {
                        this.pendingBatch = new PacketBatch();
                        // NAL units prefixed with a 4-byte length
                        byteSlice.getData();
                        final int end = byteSlice.getEnd();
                        int offset = byteSlice.getOffset();
                        while (offset < end) {
                            // Fewer than 4 remaining bytes cannot hold a length, so splitting
                            // stops; units found so far are still pushed.
                            if (end - offset < 4) {
                                AppLog.debug("H264VideoStream", "incomplete NAL length prefix at offset " + offset);
                                break;
                            }
                            final long nalLength = RtspProxy.readUint32(byteSlice.getData(), offset);
                            // Protects the int cast below: a length that does not fit in an int is
                            // treated as corrupt and stops splitting.
                            if (nalLength > Integer.MAX_VALUE) {
                                AppLog.debug("H264VideoStream", "readUnsigned32Bits read errorbit0123 > Integer.MAX_VALUE");
                                break;
                            }
                            // A length that runs past the end of the packet stops splitting
                            // instead of reading beyond it. Example: with 20 bytes left at offset
                            // 0, lengths up to 16 are accepted.
                            if (nalLength > (long)(end - offset - 4)) {
                                AppLog.debug("H264VideoStream", "NAL length " + nalLength + " exceeds remaining packet data");
                                break;
                            }
                            final NalUnit nalUnit = new NalUnit(new ByteSlice(byteSlice.getData(), offset + 4, (int)nalLength));
                            if (this.firstTimestamp == null) {
                                this.firstTimestamp = timestamp;
                            }
                            // The next prefix starts right after this unit: offset 0 with length
                            // 16 moves to 20.
                            offset = (int)(nalLength + 4L + offset);
                            this.pendingBatch.packets.add(nalUnit);
                        }
                        for (int size = this.pendingBatch.packets.size(), l = 0; l < size; ++l) {
                            final NalUnit nalUnit = this.pendingBatch.packets.get(l);
                            nalUnit.setTimestamp(timestamp);
                            if (this.sink != null) {
                                this.sink.pushNalUnit(nalUnit);
                            }
                        }
                        ++this.frameCounter;
                        this.pendingBatch = null;
                    }
                    else {
                        AppLog.debug("H264VideoStream", " readNextPacket :packet.mStreamIndex = " + RtspProxy.avPacket.mStreamIndex);
                    }
                }
                else {
                    AppLog.debug("H264VideoStream", "unkown video type videoType == " + videoType);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                AppLog.debug("H264VideoStream", " catch a appendFFMpegDataBytes exception e: " + ex.getMessage());
            }
        }
    }
    
    @Override
    protected void onPesPacket(final PesPacket pesPacket, ByteSlice payload) {
        if (this.currentGroup != pesPacket) {
            this.previousGroup = this.currentGroup;
            this.previousCount = this.currentCount;
            this.currentGroup = pesPacket;
            this.currentCount = 0;
        }
        if (payload != null) {
            this.totalBytes += payload.getSize();
        }
        while (payload != null) {
            final NalSplitResult splitResult = this.parserState.push(pesPacket, payload);
            payload = splitResult.payload;
            this.bytesPending += splitResult.prefixZeros;
            if (splitResult.hasPending) {
                this.bytesPending += splitResult.prefixLength + splitResult.totalLength;
                this.appendFrame(splitResult);
                continue;
            }
            if (!splitResult.hasStart && splitResult.trailingZeros) {}
        }
        final int pendingTotal = this.bytesPending + this.parserState.pendingSize();
    }
    
    @Override
    public void flush() {
        super.flush();
        if (this.sink != null) {
            this.sink.reset();
        }
    }
    
    @Override
    protected void onFlushed() {
        final NalSplitResult flush = this.parserState.flush();
        if (flush.hasPending) {
            this.appendFrame(flush);
        }
        this.clearBuffer();
        this.parserState.reset();
        this.previousGroup = null;
        this.previousCount = 0;
        this.currentGroup = null;
        this.currentCount = 0;
        this.pendingBatch = null;
        this.frameCounter = 0;
        this.firstTimestamp = null;
        this.lastTimestamp = Timestamp33.zero();
        this.totalBytes = 0;
        this.bytesPending = 0;
    }
}
