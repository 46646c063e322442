/*
 * Reads RTSP messages and, in interleaved mode, embedded packets from one InputStream on its own
 * thread and pushes each onto the shared CircularBuffer, signalling waiters after every item.
 * RtspProxy.readMediaKind does the parsing, and a null result ends the loop. Interleaved RTP
 * packets are first routed to a StreamChannel by their channel id. However the loop ends, the
 * finally block marks the thread stopped and signals once more so consumers see the end.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;

//  自建的 TCP 读线程
class RtspReaderThread extends Thread {

    /**
     * Set before start; passed to readMediaKind to choose the framing.
     */
    private boolean interleaved = false;
    /**
     * volatile so the loop and isStopped see changes made from other threads.
     */
    private volatile boolean stopped = false;
    private InputStream input;

    private ArrayList<StreamChannel> channels;
    //  最终送入缓存队列的管道
    private CircularBuffer sink;
    private BlockingSignal listener;
    private String sourceName;

    public RtspReaderThread(ArrayList<StreamChannel> channels, InputStream input, CircularBuffer rtpQueue, BlockingSignal signal, String sourceName) {
        super("RTSPSocketReaderThread");
        this.channels = channels;
        this.input = input;
        this.sink = rtpQueue;
        this.listener = signal;
        this.sourceName = sourceName;
    }

    public void setInterleaved(boolean interleaved) {
        this.interleaved = interleaved;
    }

    public boolean isStopped() {
        return this.stopped;
    }

    /**
     * Takes effect only between reads; a blocked read waits until data arrives or the stream
     * fails.
     */
    public synchronized void stopReading() {
        this.stopped = true;
    }

    //  这里处理由 TCP 通道获得的数据包
    @Override
    public void run() {
        AppLog.debug("RP-RTSPProxy", "Starting thread=[" + this + "]");

        try {
            while (!this.stopped) {
                MediaKind oneMedia = RtspProxy.readMediaKind(this.input, this.interleaved);
                if (oneMedia == null) {
                    break;
                }

                //  交错模式下的 RTP 包需要先映射到对应的流通道
                if (this.interleaved && oneMedia.getKind() == MediaKind.KIND_VIDEO) {
                    this.dispatchInterleaved((RtpPacket) oneMedia);
                }

                //  送发包队列
                this.sink.offer(oneMedia);
                if (this.listener != null) {
                    this.listener.signalAll();
                }
            }
        } catch (Exception ex) {
            AppLog.error("RP-RTSPProxy", "Error receiving packet from " + this.sourceName, ex);
        } finally {
            this.stopped = true;
            if (this.listener != null) {
                this.listener.signalAll();
            }

        }

        AppLog.debug("RP-RTSPProxy", "Exiting thread=[" + this + "]");
    }

    /**
     * The range start maps to RTP and the end to RTCP, first match wins; with range 2-3, id 3 gets
     * the channel with rtp false. Non-TCP transports are skipped.
     */
    private void dispatchInterleaved(RtpPacket data) {
        int port = data.getInterleavedChannel();

        for (int i = 0; i < this.channels.size(); ++i) {
            StreamChannel channel = this.channels.get(i);
            TransportCandidate transport = channel.getTransport();
            if (transport.isTcp()) {
                if (transport.interleavedChannels.start == port) {
                    data.setChannel(channel, true);
                    return;
                }

                if (transport.interleavedChannels.end == port) {
                    data.setChannel(channel, false);
                    return;
                }
            }
        }

        AppLog.warning("RP-RTSPProxy", "Failed to map interleaved packet to stream channel");
    }
}
