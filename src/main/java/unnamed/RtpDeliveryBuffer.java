/*
 * Holds received RtpPackets in arrival order until a caller releases them to the shared output
 * queue. onPacket appends and counts; the find and discard methods inspect or trim the front of
 * the list by delivery time; deliverPackets moves the whole list into the CircularBuffer, stamping
 * each packet with the channel and RTP flag from enableDelivery and, when a mapper is set, a
 * mapped header timestamp, then wakes waiters. Every public method is synchronized on the
 * instance, so the list and counters stay consistent between threads. pauseDelivery makes
 * deliverPackets return -1 and leave the list intact.
 */
package unnamed;

import java.util.ArrayList;

//  实现 RTP 数据包传送
class RtpDeliveryBuffer implements PacketListener {

    /**
     * Null until enableDelivery and again after disableDelivery; packets delivered meanwhile get a
     * null channel.
     */
    private StreamChannel channel;
    /**
     * When null, delivered packets keep their original header timestamps.
     */
    private TimestampMapper timestampMapper;
    private boolean isRtp = true;

    /**
     * Kept in arrival order; the discard methods stop at the first packet that fails their test
     * and never look further.
     */
    private ArrayList<RtpPacket> packets;
    /**
     * Delivery time of the latest packet given to onPacket; discards and delivery leave it
     * unchanged.
     */
    Timestamp33 lastTime;

    boolean m_pauseDelivery = false;
    private Timestamp33 lastDiscardTime = null;

    //  回调服务
    private CircularBuffer sink;
    private BlockingSignal listener;

    /**
     * A null channel throws RuntimeException; the delivered counters restart from zero for each
     * enable.
     */
    public synchronized void enableDelivery(StreamChannel channel, boolean isRtp, TimestampMapper mapper) {
        if (channel == null) {
            throw new RuntimeException("Invalid argument for stream channel");
        } else {
            AppLog.debug("RTPDeliveryBuffer", " Timer start enableDelivery timeout: " + (System.currentTimeMillis() - RtspProxy.lastAccessMillis));
            this.channel = channel;
            this.isRtp = isRtp;
            this.timestampMapper = mapper;
            this.totalDeliveredBytes = 0L;
            this.deliveredCount = 0;
        }
    }

    public synchronized void disableDelivery() {
        this.channel = null;
        this.isRtp = true;
        this.timestampMapper = null;
    }

    public RtpDeliveryBuffer(CircularBuffer rtpQueue, BlockingSignal signal) {
        this.sink = rtpQueue;
        this.listener = signal;
        this.packets = new ArrayList<>();
        //  默认 lastTime 为 0 时间戳
        this.lastTime = Timestamp33.zero();
    }

    public synchronized void pauseDelivery() {
        m_pauseDelivery = true;
    }

    public synchronized void resumeDelivery() {
        m_pauseDelivery = false;
    }

    //  实现 PacketListener 接口
    @Override
    public synchronized void onPacket(RtpPacket pkt) {
        this.packets.add(pkt);
        // Counts payload bytes only, so header and padding are excluded.
        this.bufferedBytes += pkt.getCachedPayloadLength();
        // Counts every packet ever added; discards and delivery never lower it.
        ++this.packetCount;
        this.lastTime = pkt.getDeliveryTime();
    }

    /**
     * Clears the list and byte total but keeps packetCount and lastTime.
     */
    public synchronized void discardAllPackets() {
        if (!this.packets.isEmpty()) {
            AppLog.debug("RTPDeliveryBuffer", "int discardAllPackets last packet . seq" + this.packets.get(this.packets.size() - 1).getSeqNum());
        }
        this.packets.clear();
        this.bufferedBytes = 0L;
    }

    /**
     * -1 marks an empty buffer, since real sequence numbers lie in 0..65535.
     */
    public synchronized int getFirstSeqNum() {
        return this.packets.isEmpty() ? -1 : this.packets.get(0).getSeqNum();
    }

    public synchronized Timestamp33 getFirstTime() {
        return this.packets.isEmpty() ? null : this.packets.get(0).getDeliveryTime();
    }

    /**
     * Finds the ready packet whose delivery time is equal or nearest to time. An exact match
     * returns at once; ready packets before time become the candidate and set maxDiff to their
     * gap; the first ready packet at or after time wins unless the earlier candidate's gap is
     * smaller or equal, in which case the earlier time is returned. Unready packets carry the
     * candidate forward unchanged. E.g. an earlier packet 10 ticks before and a later one 5 after
     * returns the later. Null when no packet is ready.
     */
    public synchronized Timestamp33 findNextPacketTime(Timestamp33 time) {
        RtpPacket pak;
        //  上一个就绪包的发送时间
        Timestamp33 firstTime = null;
        //  当前包的发送时间
        Timestamp33 slowTime;
        // Long.MAX_VALUE; only read once a ready packet before time has replaced it.
        long maxDiff = 9223372036854775807L;
        for (int i = 0; i < this.packets.size(); i = i + 1) {
            pak = this.packets.get(i);
            if (!pak.isReady()) {
                slowTime = firstTime;
            } else {
                slowTime = pak.getDeliveryTime();
                if (slowTime.isEqualTo(time)) {
                    //  发送时间相等
                    return slowTime;
                }
                if (!slowTime.isBefore(time)) {
                    //  取离 time 更近的一个
                    if (firstTime != null && maxDiff <= Timestamp33.diff(time, slowTime)) {
                        break;
                    }
                    return slowTime;
                }
                maxDiff = Timestamp33.diff(slowTime, time);
            }
            firstTime = slowTime;
        }

        return firstTime;
    }

    /**
     * Drops front packets while their delivery time is before time, stopping at the first that is
     * not, and records time.
     */
    public synchronized void discardPacketsBefore(Timestamp33 time) {
        //  丢弃早于 time 的包
        while (!this.packets.isEmpty()) {
            RtpPacket pkt = this.packets.get(0);
            if (!pkt.getDeliveryTime().isBefore(time)) {
                AppLog.debug("RTPDeliveryBuffer", "break discardPacketsBehind packet0 . deliverrytime " + pkt.getDeliveryTime().getValue() + "  leadingTimestamp: " + time.getValue());
                break;
            }
            AppLog.debug("RTPDeliveryBuffer", "discardPacketsBehind packet0 . deliverrytime " + pkt.getDeliveryTime().getValue() + "  leadingTimestamp: " + time.getValue());
            this.bufferedBytes -= (long) pkt.getCachedPayloadLength();
            this.packets.remove(0);
        }
        lastDiscardTime = time;
    }

    /**
     * Drops front packets until one's delivery time equals time; when none matches, the list ends
     * up empty.
     */
    public synchronized void discardPacketsUntil(Timestamp33 time) {
        //  丢弃包直到遇到发送时间与 time 相等的包
        while (!this.packets.isEmpty()) {
            RtpPacket pkt = this.packets.get(0);
            if (pkt.getDeliveryTime().isEqualTo(time)) {
                AppLog.debug("RTPDeliveryBuffer", "equal break discardPacketsBehind packet0 . deliverrytime " + pkt.getDeliveryTime().getValue() + "  leadingTimestamp: " + time.getValue());
                break;
            }
            AppLog.debug("RTPDeliveryBuffer", "not equal discardPacketsBehind packet0 . deliverrytime " + pkt.getDeliveryTime().getValue() + "  leadingTimestamp: " + time.getValue());
            this.bufferedBytes -= (long) pkt.getCachedPayloadLength();
            this.packets.remove(0);
        }
        lastDiscardTime = time;
    }

    /**
     * Returns -1 when paused, otherwise the number of packets moved (0 when empty); every buffered
     * packet goes out whatever its time.
     */
    public synchronized int deliverPackets(Timestamp33 time) {
        int count = 0;

        if (m_pauseDelivery) {
            AppLog.debug("RTPDeliveryBuffer", "in deliverPackets m_pauseDelivery = true return ");
            return -1;
        }

        //  cutoffTime is computed but unused
        if (lastDiscardTime != null) {
            long cutoffTime = 270000L + lastDiscardTime.value;
        }

        while (!this.packets.isEmpty()) {
            RtpPacket pkt = this.packets.get(0);
            long deliveryValue = pkt.getDeliveryTime().value;
            // Removal comes before delivery so bufferedBytes stays in step with the list.
            this.bufferedBytes -= (long) pkt.getCachedPayloadLength();
            this.packets.remove(0);
            this.deliverPacket(pkt);
            ++count;
        }

        return count;
    }

    /**
     * Runs under deliverPackets' lock; null packets are skipped without counting.
     */
    private void deliverPacket(RtpPacket pkt) {
        if (pkt != null) {
            pkt.setChannel(this.channel, this.isRtp);
            if (this.timestampMapper != null) {
                //  将映射后的时间戳写入包头
                pkt.setTimestamp(timestampMapper.apply(pkt.getDeliveryTime().getValue()));
            }

            this.totalDeliveredBytes += (long) pkt.getCachedPayloadLength();
            ++this.deliveredCount;

            //  将包送入处理队列
            this.sink.offer(pkt);
            if (this.listener != null) {
                // Wakes waiters after each packet, not once per batch.
                this.listener.signalAll();
            }

        }
    }

    private int packetCount = 0;

    public synchronized int getPacketCount() {
        return this.packetCount;
    }

    public synchronized Timestamp33 getLastTime() {
        return this.lastTime;
    }

    /**
     * Clamps a negative gap from beginTime to the newest packet to 0 and converts RTP clock units
     * to ms; an empty buffer gives 0.
     */
    public synchronized long computeDelay(Timestamp33 beginTime) {
        if (!this.packets.isEmpty()) {
            RtpPacket pkt = this.packets.get(this.packets.size() - 1);
            long bd = Timestamp33.diff(beginTime, pkt.getDeliveryTime());
            long pause = Math.max(0L, bd);
            return RtspProxy.rtpClockToMs(pause);
        } else {
            return 0L;
        }
    }

    public synchronized long getFirstDelay() {
        // With a mapper set the buffer must hold a packet, since getFirstTime returns null when
        // empty.
        return this.timestampMapper != null ? this.timestampMapper.apply(this.getFirstTime().value) : 0L;
    }

    /**
     * Payload bytes of packets still listed; reduced on each removal and zeroed by
     * discardAllPackets.
     */
    private long bufferedBytes = 0L;

    public synchronized long getBufferedBytes() {
        return this.bufferedBytes;
    }


    /**
     * Both counters restart at enableDelivery.
     */
    private int deliveredCount = 0;
    private long totalDeliveredBytes = 0L;

    public synchronized int getDeliveredPackets() {
        return this.deliveredCount;
    }

    public synchronized long getDeliveredBytes() {
        return this.totalDeliveredBytes;
    }
}
