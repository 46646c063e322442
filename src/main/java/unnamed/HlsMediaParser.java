/*
 * Runs queued media-segment sources one at a time on the caller's thread. enqueue() adds a
 * PacketSource to a CircularBuffer. processNext() waits up to a timeout for one, wraps its pull()
 * in onStart and onFinish callbacks (or onError if pulling throws), and keeps activeCount under
 * the object's lock. createMediaStream() builds the RtpSession source for a segment, set up with
 * the connection's content length and start offset.
 */
package unnamed;

public class HlsMediaParser
{
    private CircularBuffer queue;
    private int activeCount;
    private boolean enabled;
    private HlsMediaParserListener listener;
    private BitrateStatistics source;
    private RtpRepacketizer packetSink;
    
    public HlsMediaParser(final HlsMediaParserListener listener, final BitrateStatistics source, final RtpRepacketizer packetSink) {
        this.queue = new CircularBuffer();
        this.source = source;
        this.listener = listener;
        this.packetSink = packetSink;
        this.activeCount = 0;
        this.enabled = true;
    }
    
    public PacketSource createMediaStream(final MediaSegment segment, final ConnectionRequest connectionRequest) {
        final RtpSession session = new RtpSession(segment, this.packetSink);
        session.setTotalLength(connectionRequest.getContentLength());
        session.setParsedLength(connectionRequest.getStartOffset());
        return session;
    }
    
    public void stop() {
        this.queue.clear();
    }
    
    public void enqueue(final MediaSegment mediaSegment, final PacketSource packetSource) {
        this.queue.offer(packetSource);
    }
    
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * Returns false when disabled, on timeout, or if waiting fails. It returns true once a source
     * was taken, even if pulling it failed.
     */
    public boolean processNext(final long timeout) {
        boolean processed;
        if (!this.enabled) {
            processed = false;
        }
        else {
            PacketSource packetSource;
            try {
                packetSource = (PacketSource)this.queue.pollWithTimeout(timeout);
                if (packetSource == null) {
                    return false;
                }
            }
            catch (Exception ex) {
                AppLog.error("RP-RTSPProxy", "Failed waiting for media stream", ex);
                return false;
            }
            try {
                synchronized (this) {
                    ++this.activeCount;
                }
                // Listener exceptions are swallowed, so a faulty callback can neither stop the
                // pull nor skip the counter update.
                try {
                    this.listener.onStart(this, packetSource);
                }
                catch (Exception ex) {
                    MiscUtils.doNothing();
                }
                packetSource.pull(this.source);
                try {
                    this.listener.onFinish(this, packetSource);
                }
                catch (Exception ex) {
                    MiscUtils.doNothing();
                }
            }
            catch (Exception ex) {
                try {
                    this.listener.onError(this, packetSource, ex);
                }
                catch (Exception listenerEx) {
                    MiscUtils.doNothing();
                }
            }
            finally {
                synchronized (this) {
                    --this.activeCount;
                }
            }
            processed = true;
        }
        return processed;
    }
    
    public int getActiveCount() {
        synchronized (this) {
            return this.activeCount;
        }
    }
}
