/*
 * Measures packet and byte rates in windows of at least 125 ms: recordPacket adds to the open
 * window and updateRates closes it once 125 ms have passed since the last close. Closing folds the
 * window into totals, adds its length to active or idle time, and blends its per-second rates into
 * smoothed rates. reset zeroes every counter and restarts the clock.
 */
package unnamed;

//  计算网络包速率以及带宽比特率
class RateMeter {
    public long lastUpdateTime;
    public long windowPackets;
    public long windowBytes;
    public long smoothedPacketRate;
    public long smoothedBitrate;
    public long activeTime;
    public long idleTime;
    public long totalPackets;
    public long totalBytes;
    public long averagePacketRate;
    public long averageBitrate;
    public long startTime;

    public RateMeter() {
        reset();
    }

    public void recordPacket(RtpPacket packet) {
        windowPackets++;
        windowBytes += packet.getLength();
        updateRates();
    }

    public void reset() {
        lastUpdateTime = System.currentTimeMillis();
        windowPackets = 0L;
        windowBytes = 0L;
        smoothedPacketRate = 0L;
        smoothedBitrate = 0L;
        activeTime = 0L;
        idleTime = 0L;
        totalPackets = 0L;
        totalBytes = 0L;
        averagePacketRate = 0L;
        averageBitrate = 0L;
        startTime = lastUpdateTime;
    }

    //  如果超过 125 毫秒那么就更新当前速率
    public void updateRates() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastUpdateTime;
        // Short windows keep accumulating; this also keeps elapsed from being zero in the
        // divisions below.
        if (elapsed < 125L) {
            return;
        }

        if (windowPackets > 0L) {
            //  加上传输时间
            activeTime = activeTime + elapsed;
            totalPackets += windowPackets;
            totalBytes += windowBytes;
            // activeTime counts only windows with packets, so idle gaps don't lower the averages;
            // 500 packets over 2000 active ms give 250 per second.
            averagePacketRate = totalPackets * 1000L / activeTime;
            averageBitrate = totalBytes * 1000L / activeTime;
        } else {
            //  没有流量 累计增加空闲时间
            idleTime += elapsed;
        }

        //  更新平滑包速率 / 平滑比特率
        //  新平均值 = 旧平均值 * 0.88 + 当前速率 * 0.12
        long packetRate = windowPackets * 1000L / elapsed;
        // Integer weights out of 100; previous 100 and current 200 give (8800 + 2400) / 100 = 112.
        long smoothPacketRate = (88L * smoothedPacketRate + 12L * packetRate) / 100L;
        // Bytes per second; 3000 bytes in a 250 ms window give 12000.
        long byteRate = windowBytes * 1000L / elapsed;
        long smoothBitrate = (88L * smoothedBitrate + 12L * byteRate) / 100L;

        smoothedBitrate = smoothBitrate;
        smoothedPacketRate = smoothPacketRate;
        lastUpdateTime = now;

        //  复位窗口计数，重新开始计算
        windowPackets = 0L;
        windowBytes = 0L;
    }
}
