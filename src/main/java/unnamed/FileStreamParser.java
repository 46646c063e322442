/*
 * Reads compressed packets from the shared native file parser, converts their timestamps to 90 kHz
 * ticks and forwards each audio or video packet to the PesReader the RtpRepacketizer gave for that
 * stream. A worker thread calls parseNextMediaStream() over and over. The first call sets up the
 * streams; each call then reads packets until its timeout. Reading stays about 3 seconds ahead of
 * the playback clock, and when it is further ahead the parser calls onBuffer and sleeps instead.
 * seekTo() may be called from another thread. It sets seekStatus to 1; the reader performs the
 * native seek (2), and once each enabled stream delivers a packet the status becomes 3, with the
 * landing position readable through getReadPacketFrom().
 */
package unnamed;

import java.util.HashMap;

public class FileStreamParser
{
    private CircularBuffer queue;
    private int counter;
    private boolean running;
    private boolean seekStarted;
    private boolean seekPending;
    private boolean readyNotified;
    /**
     * Packets read since the last periodic onBuffer call; it goes back to zero at 10.
     */
    private int packetsSinceBuffer;
    private boolean endOfStream;
    private FileParserListener listener;
    private BitrateStatistics source;
    private RtpRepacketizer packetSink;
    private boolean videoEnabled;
    private boolean audioEnabled;
    private boolean firstFrame;
    private boolean videoSeekSeen;
    private boolean audioSeekSeen;
    /**
     * Passed to forwardPesData as the type argument for audio. It starts at -1 and becomes 0 once
     * an audio packet arrives while the audio codec id is 86018.
     */
    private int audioSyncIndex;
    private boolean mediaInitialized;
    /**
     * The PesReader for each native stream index (1 for video, 0 for audio), as returned by the
     * repacketizer. It is null until setup succeeds, and reading stops early while it is null.
     */
    private HashMap<Integer, PesReader> streamsByIndex;
    /**
     * 0 idle, 1 requested by seekTo(), 2 native seek issued and waiting for packets after it, 3
     * seek done.
     */
    private int seekStatus;
    private boolean paused;
    private long seekTarget;
    /**
     * Latest timestamps of the two streams in 90 kHz ticks. The earliest enabled one becomes
     * clockTarget, the reading position that is compared with the clock.
     */
    private long videoPts;
    private long audioPts;
    /**
     * Start of the current 3-second fill window. It is 0 at first and moves to the landing point
     * when a seek completes.
     */
    private long readPacketFrom;
    private long audioSeekPts;
    private long videoSeekPts;
    private long readFrom;
    private long clockTarget;
    private long seekAudioPts;
    private long seekVideoPts;
    /**
     * True while a window is being filled without pacing against the playback clock, both at start
     * and after a seek. seekTo() sets it; the loop clears it once 3 seconds past readPacketFrom
     * have been read.
     */
    private boolean needRead3sPacket;
    byte[] buffer;
    
    public FileStreamParser(final FileParserListener listener, final BitrateStatistics source, final RtpRepacketizer packetSink) {
        this.buffer = null;
        this.queue = new CircularBuffer();
        this.source = source;
        this.listener = listener;
        this.packetSink = packetSink;
        this.counter = 0;
        this.running = true;
        this.seekStarted = false;
        this.seekPending = false;
        this.readyNotified = false;
        this.packetsSinceBuffer = 0;
        this.endOfStream = false;
        this.audioSyncIndex = -1;
        this.firstFrame = false;
        this.videoEnabled = false;
        this.audioEnabled = false;
        this.mediaInitialized = false;
        this.seekStatus = 0;
        this.paused = false;
        this.videoPts = 0L;
        this.audioPts = 0L;
        this.readPacketFrom = 0L;
        this.needRead3sPacket = true;
        this.clockTarget = 0L;
        this.seekAudioPts = 0L;
        this.seekVideoPts = 0L;
    }
    
    public void stop() {
        this.queue.clear();
    }
    
    /**
     * Unpauses the parser and stores status 1 together with the target under the lock, so the
     * reader thread picks up both at its next loop pass. The position goes unchanged to the native
     * parser's seekTo().
     */
    public void seekTo(final long position) {
        if (this.paused) {
            this.paused = false;
        }
        AppLog.debug("FileReaderParser", "seekTo : " + position);
        synchronized (this) {
            this.seekStatus = 1;
            this.seekTarget = position;
            this.needRead3sPacket = true;
        }
        AppLog.debug("FileReaderParser", " set m_needRead3sPacket = true");
    }
    
    /**
     * True from the point where every enabled stream has landed after a seek until resetSeek() or
     * the next seekTo().
     */
    public boolean isSeekDone() {
        return this.seekStatus == 3;
    }
    
    /**
     * Works until timeout milliseconds have passed or an early return. Any exception in the round
     * is logged and swallowed, so the calling thread simply calls again.
     */
    public boolean parseNextMediaStream(final long timeout) {
        boolean b = false;
        if (this.running && !this.paused) {
            final long currentTimeMillis = System.currentTimeMillis();
            try {
                // After end of file, each call first sleeps 100 ms, so the polling thread does not
                // spin on a file that has nothing left.
                if (this.endOfStream) {
                    Thread.sleep(100L);
                }
                // Setup runs until it succeeds. Video is enabled only for codec ids 28 or 13 and
                // audio only for 86018. A non-null stream map from the repacketizer marks setup as
                // done; a null map leaves setup to be retried on the next call.
                if (!this.mediaInitialized && this.packetSink != null) {
                    this.videoEnabled = (RtspProxy.avMeta.mHasVideo && (RtspProxy.avMeta.mVideoCodecId == 28 || RtspProxy.avMeta.mVideoCodecId == 13));
                    this.audioEnabled = (RtspProxy.avMeta.mHasAudio && RtspProxy.avMeta.mAudioCodecId == 86018);
                    if ((this.streamsByIndex = this.packetSink.onPmtReceivedForced(this.videoEnabled, this.audioEnabled, null)) != null) {
                        this.mediaInitialized = true;
                    }
                }
                PlaybackClock mediaTimeline = null;
                // The pacing below needs the playback clock of an HlsClientThread2 listener; if
                // that listener has no clock yet, the round ends at once.
                if (this.listener instanceof HlsClientThread2) {
                    mediaTimeline = ((HlsClientThread2)this.listener).mediaTimeline;
                    if (mediaTimeline == null) {
                        AppLog.debug("FileReaderParser", "in parseNextMediaStream playback clock is null");
                        return b;
                    }
                }
                do {
                    // When both streams are enabled, the one that is further behind decides.
                    // Example: video at 450000 and audio at 441000 give a clockTarget of 441000.
                    if (this.audioEnabled && this.videoEnabled) {
                        this.clockTarget = ((this.videoPts < this.audioPts) ? this.videoPts : this.audioPts);
                    }
                    else if (this.audioEnabled) {
                        this.clockTarget = this.audioPts;
                    }
                    else if (this.videoEnabled) {
                        this.clockTarget = this.videoPts;
                    }
                    // 270000 ticks of the 90 kHz clock are 3 seconds
                    if (!this.needRead3sPacket) {
                        // Steady state: if reading is more than 3 s ahead of the playback clock,
                        // the listener is asked to buffer and the round ends after 300 ms without
                        // reading. Example: clockTarget 900000 against a clock of 600000 is 300000
                        // ahead, so the round ends.
                        final long value = mediaTimeline.getCurrentTime().value;
                        if (this.clockTarget - value > 270000L) {
                            try {
                                this.listener.onBuffer(this, null);
                            }
                            catch (Exception ex) {
                                MiscUtils.doNothing();
                            }
                            Thread.sleep(300L);
                            return b;
                        }
                    }
                    else if (this.seekStatus != 1 && this.seekStatus != 2) {
                        if (this.clockTarget - this.readPacketFrom > 270000L) {
                            AppLog.debug("FileReaderParser", " set m_needRead3sPacket = false ");
                            this.needRead3sPacket = false;
                            return b;
                        }
                    }
                    else {
                        AppLog.debug("FileReaderParser", "need do seek");
                    }
                    // The reader thread performs the seek itself. Status moves to 2 and both
                    // landed flags are cleared under the lock, so a seekTo() that runs at the same
                    // time either comes before this handover or sets status 1 again after it.
                    if (this.seekStatus == 1) {
                        AppLog.debug("FileReaderParser", "m_seekStatus == SEEK_STATUS_PENDING");
                        final long seekTarget;
                        synchronized (this) {
                            seekTarget = this.seekTarget;
                            this.seekStatus = 2;
                            this.audioSeekSeen = false;
                            this.videoSeekSeen = false;
                        }
                        // A failed native seek is only logged. Status stays 2, and the next
                        // packets read are still taken as the landing point.
                        if (!RtspProxy.fileParser.seekTo(seekTarget)) {
                            AppLog.debug("FileReaderParser", "seek to FAILED");
                        }
                    }
                    if (this.streamsByIndex == null) {
                        return b;
                    }
                    RtspProxy.avPacket = RtspProxy.fileParser.readNextPacket();
                    // A null packet means end of file. The flag makes later calls sleep first, and
                    // the round ends.
                    if (RtspProxy.avPacket == null) {
                        this.endOfStream = true;
                        return b;
                    }
                    ++this.packetsSinceBuffer;
                    final ByteSlice byteSlice = new ByteSlice(RtspProxy.avPacket.mData, 0, RtspProxy.avPacket.mSize);
                    // Stream index 1 is handled as video and 0 as audio; a packet with any other
                    // index is read and dropped.
                    if (RtspProxy.avPacket.mStreamIndex == 1) {
                        final PesReader pesReader = this.streamsByIndex.get(1);
                        if (pesReader != null && this.packetSink != null) {
                            // Native timestamps are scaled by 9/100 into 90 kHz ticks, so 1000000
                            // native units become 90000 ticks, one second. AVI files use the
                            // decode timestamp for video instead of the presentation timestamp.
                            if (RtspProxy.targetUrl.toLowerCase().endsWith(".avi")) {
                                this.videoPts = RtspProxy.avPacket.mDts * 9L / 100L;
                            }
                            else {
                                this.videoPts = RtspProxy.avPacket.mPts * 9L / 100L;
                            }
                            if (this.seekStatus == 2) {
                                this.videoSeekSeen = true;
                                AppLog.debug("FileReaderParser", "seeking videoPTS: " + this.videoPts);
                                this.videoSeekPts = this.videoPts;
                            }
                            int videoType;
                            // The file extension picks how H264VideoStream splits the frame: 11
                            // for MOV, FLV and MKV (length-prefixed NAL units), 10 for all others
                            // (start-code delimited).
                            if (RtspProxy.targetUrl.toLowerCase().endsWith(".mov") || RtspProxy.targetUrl.toLowerCase().endsWith(".flv") || RtspProxy.targetUrl.toLowerCase().endsWith(".mkv")) {
                                videoType = 11;
                            }
                            else {
                                videoType = 10;
                            }
                            this.packetSink.forwardPesData(this.videoPts, pesReader, byteSlice, videoType);
                        }
                    }
                    else if (RtspProxy.avPacket.mStreamIndex == 0) {
                        final PesReader audioPesReader = this.streamsByIndex.get(0);
                        if (audioPesReader != null && this.packetSink != null) {
                            // Audio uses the decode timestamp for AVI and TS files and the
                            // presentation timestamp for all others.
                            if (RtspProxy.targetUrl.toLowerCase().endsWith(".avi")) {
                                this.audioPts = RtspProxy.avPacket.mDts * 9L / 100L;
                            }
                            else if (RtspProxy.targetUrl.toLowerCase().endsWith(".ts")) {
                                this.audioPts = RtspProxy.avPacket.mDts * 9L / 100L;
                            }
                            else if (RtspProxy.targetUrl.toLowerCase().endsWith(".mov")) {
                                this.audioPts = RtspProxy.avPacket.mPts * 9L / 100L;
                            }
                            else {
                                this.audioPts = RtspProxy.avPacket.mPts * 9L / 100L;
                            }
                            if (this.seekStatus == 2) {
                                this.audioSeekSeen = true;
                                this.audioSeekPts = this.audioPts;
                            }
                            if (RtspProxy.avMeta.mAudioCodecId == 86018) {
                                this.audioSyncIndex = 0;
                            }
                            this.packetSink.forwardPesData(this.audioPts, audioPesReader, byteSlice, this.audioSyncIndex);
                        }
                    }
                    // A stream counts as ready once it has a positive timestamp; a disabled stream
                    // never holds back readiness.
                    boolean audioReady;
                    if (this.audioEnabled) {
                        audioReady = (this.audioPts > 0L);
                    }
                    else {
                        audioReady = true;
                    }
                    boolean videoReady;
                    if (this.videoEnabled) {
                        videoReady = (this.videoPts > 0L);
                    }
                    else {
                        videoReady = true;
                    }
                    // A seek completes when each enabled stream has delivered one packet after the
                    // native seek. Their timestamps are recorded, and the earlier one becomes
                    // readFrom. Example: audio lands at 180000 and video at 177000, so readFrom
                    // and readPacketFrom become 177000 and the 3-second fill starts there.
                    synchronized (this) {
                    if (this.seekStatus == 2) {
                        if (this.audioEnabled && this.audioSeekSeen) {}
                        long audioSeekPts;
                        if (this.audioEnabled) {
                            audioSeekPts = this.audioSeekPts;
                        }
                        else {
                            audioSeekPts = -1L;
                        }
                        if (this.videoEnabled && this.videoSeekSeen) {}
                        long videoSeekPts;
                        if (this.videoEnabled) {
                            videoSeekPts = this.videoSeekPts;
                        }
                        else {
                            videoSeekPts = -1L;
                        }
                        if (this.audioEnabled && this.videoEnabled) {
                            if (this.audioSeekSeen && this.videoSeekSeen) {
                                this.seekStatus = 3;
                                this.seekAudioPts = audioSeekPts;
                                this.seekVideoPts = videoSeekPts;
                                if (videoSeekPts < audioSeekPts) {
                                    audioSeekPts = videoSeekPts;
                                }
                                this.readFrom = audioSeekPts;
                                AppLog.debug("FileReaderParser", "1 m_seekStatus == SEEK_STATUS_DONE ");
                            }
                        }
                        else if (!this.audioEnabled && this.videoEnabled && this.videoSeekSeen) {
                            AppLog.debug("FileReaderParser", "set SEEK_STATUS_DONE");
                            AppLog.debug("FileReaderParser", "2 m_seekStatus == SEEK_STATUS_DONE ");
                            this.seekStatus = 3;
                            this.readFrom = videoSeekPts;
                            this.seekVideoPts = videoSeekPts;
                        }
                        else if (this.audioEnabled && !this.videoEnabled && this.audioSeekSeen) {
                            this.seekStatus = 3;
                            AppLog.debug("FileReaderParser", "3 m_seekStatus == SEEK_STATUS_DONE ");
                            this.readFrom = audioSeekPts;
                            this.seekAudioPts = audioSeekPts;
                        }
                        if (this.seekStatus == 3) {
                            this.readPacketFrom = this.readFrom;
                            AppLog.debug("FileReaderParser", " m_seekStatus == SEEK_STATUS_DONE update m_readPacketFrom" + this.readPacketFrom);
                        }
                    }
                    }
                    // onMediaReady fires at most once per parser: after every enabled stream has a
                    // timestamp and the repacketizer reports ready. A listener exception still
                    // marks it as notified.
                    if (!this.readyNotified && audioReady && videoReady && this.packetSink.isReady()) {
                        try {
                            this.listener.onMediaReady(this, null);
                        }
                        catch (Exception ex) {
                            MiscUtils.doNothing();
                        }
                        this.readyNotified = true;
                    }
                    // Every 10th packet the listener also gets an onBuffer call, apart from the
                    // clock pacing.
                    if (this.packetsSinceBuffer == 10) {
                        try {
                            this.listener.onBuffer(this, null);
                        }
                        catch (Exception ex) {
                            MiscUtils.doNothing();
                        }
                        this.packetsSinceBuffer = 0;
                    }
                } while (System.currentTimeMillis() - currentTimeMillis < timeout);
                AppLog.debug("FileReaderParser", "in parseNextMediaStream Read packet timeout ");
            }
            catch (Exception ex) {
                AppLog.debug("FileReaderParser", " process parseNextMediaStream catch EXCEPTION :" + ex);
            }
        }
        return b;
    }
    
    /**
     * Returns the seek state to idle, so isSeekDone() and getReadPacketFrom() stop reporting the
     * last seek.
     */
    public void resetSeek() {
        this.seekStatus = 0;
    }
    
    /**
     * Landing position of the last completed seek in 90 kHz ticks, or -1 while no seek is
     * complete.
     */
    public long getReadPacketFrom() {
        long readPacketFrom;
        if (this.seekStatus == 3) {
            readPacketFrom = this.readFrom;
        }
        else {
            readPacketFrom = -1L;
        }
        return readPacketFrom;
    }
    
    public long getSeekAudioPts() {
        return this.seekAudioPts;
    }
    
    public long getSeekVideoPts() {
        return this.seekVideoPts;
    }
    
    public int getCount() {
        synchronized (this) {
            return this.counter;
        }
    }
}
