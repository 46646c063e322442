/*
 * Keeps a playback position on a shared timestamp timeline. The position moves by elapsed
 * wall-clock time while playing and is capped at the latest buffered packet time. configure picks
 * the start time from the streams that are present and builds a mapper for each of them. The
 * mappers turn the position into video and audio timestamps. updateLimit raises the cap from the
 * delivery buffers. The state is 0 when stopped, 1 when playing and 2 when paused, and advance
 * only moves time in state 1.
 */
package unnamed;

class PlaybackClock {
    private Timestamp33 startTime;
    private long startMillis;
    private long lastMillis;
    private Timestamp33 currentTime;
    private long elapsedTicks;
    private long elapsedMillis;
    private Timestamp33 limitTime;
    private long limitTicks;
    private Uint32Value videoTime;
    private Uint32Value audioTime;

    private boolean hasVideo;
    private Timestamp33 videoStart;
    private boolean hasAudio;
    private Timestamp33 audioStart;
    private Uint32Value zeroTime;
    private TimestampMapper videoMapper;
    private TimestampMapper audioMapper;
    private int audioClockRate;

    private int state;

    /**
     * Also resets the cap to the start time. After start or setTime, advance cannot move past the
     * start until updateLimit is called again.
     */
    private void resetClock() {
        this.startMillis = System.currentTimeMillis();
        this.lastMillis = this.startMillis;
        this.currentTime = this.startTime;
        this.elapsedTicks = 0;
        this.elapsedMillis = 0;
        this.limitTime = this.startTime;
        this.limitTicks = 0;
    }

    private void updateTimestamps() {
        if (this.videoMapper != null) {
            this.videoTime = new Uint32Value(this.videoMapper.apply(this.currentTime.getValue()));
        }
        if (this.audioMapper != null) {
            this.audioTime = new Uint32Value(this.audioMapper.apply(this.currentTime.getValue()));
        }
    }

    public Timestamp33 toTimestamp(long ntpMillis) {
        // Treats ntpMillis as an offset from the start and returns the start time moved forward by
        // the matching number of clock ticks.
        long ticks = RtspProxy.msToRtpClock(ntpMillis);
        return Timestamp33.plus(this.startTime, ticks);
    }

    public PlaybackClock() {
        this.reset();
    }

    public void reset() {
        this.configure(false, Timestamp33.zero(), false, Timestamp33.zero(), 0);
    }

    public void updateLimit(RtpDeliveryBuffer audioBuffer, RtpDeliveryBuffer videoBuffer) {
        if (this.hasAudio && audioBuffer != null && audioBuffer.getPacketCount() > 0) {
            Timestamp33 last = audioBuffer.getLastTime();
            if (!last.isEqualTo(this.startTime)) {
                long diffTicks = Timestamp33.diff(this.startTime, last);
                // The cap only grows: a buffer whose last time is fewer ticks from the start than
                // the current cap is ignored.
                if (diffTicks >= this.limitTicks) {
                    this.limitTicks = diffTicks;
                    this.limitTime = last;
                }
            }
        }
        if (this.hasVideo && videoBuffer != null && videoBuffer.getPacketCount() > 0) {
            Timestamp33 last = videoBuffer.getLastTime();
            if (!last.isEqualTo(this.startTime)) {
                long diffTicks = Timestamp33.diff(this.startTime, last);
                if (diffTicks >= this.limitTicks) {
                    this.limitTicks = diffTicks;
                    this.limitTime = last;
                }
            }
        }
    }

    public void setTime(Timestamp33 time) {
        this.resetClock();
        this.currentTime = time;
        this.elapsedTicks = Timestamp33.diff(this.startTime, this.currentTime);
        this.elapsedMillis = RtspProxy.rtpClockToMs(this.elapsedTicks);
        this.updateTimestamps();
    }

    public void configure(boolean hasVideo, Timestamp33 videoStart, boolean hasAudio, Timestamp33 audioStart, int audioClockRate) {
        this.hasVideo = hasVideo;
        this.hasAudio = hasAudio;
        this.audioClockRate = audioClockRate;
        this.videoStart = videoStart;
        this.audioStart = audioStart;
        // With both streams the start is the later of the two starts. With neither stream it is
        // zero, and start() then throws.
        if (this.hasVideo && this.hasAudio) {
            this.startTime = Timestamp33.max(this.audioStart, this.videoStart);
        } else if (this.hasVideo) {
            this.startTime = this.videoStart;
        } else if (this.hasAudio) {
            this.startTime = this.audioStart;
        } else {
            this.startTime = new Timestamp33(0);
        }
        this.zeroTime = new Uint32Value(0);
        if (this.hasVideo) {
            // Both mappers are built from the start time, 90000 and a zero base. The audio mapper
            // differs only in taking audioClockRate as its last argument.
            this.videoMapper = new TimestampMapper(this.startTime, 90000, this.zeroTime, 90000);
        }
        if (this.hasAudio) {
            this.audioMapper = new TimestampMapper(this.startTime, 90000, this.zeroTime, this.audioClockRate);
        }
        this.resetClock();
        this.updateTimestamps();
        this.state = 0;
    }

    public TimestampMapper getAudioMapper() {
        return this.audioMapper;
    }

    public TimestampMapper getVideoMapper() {
        return this.videoMapper;
    }

    public NtpTimestamp getNtpTime() {
        // Wall time of the position: the clock's start in milliseconds plus the elapsed playback
        // time.
        return NtpTimestamp.fromMillis(this.startMillis + this.elapsedMillis);
    }

    public boolean isStopped() {
        return this.state == 0;
    }

    public boolean isPaused() {
        return this.state == 2;
    }

    public void start() {
        if (!this.hasAudio && !this.hasVideo) {
            throw new RuntimeException("Cannot start playback without audio or video");
        }
        this.resetClock();
        this.updateTimestamps();
        this.state = 1;
    }

    public void pause() {
        if (this.state == 1) {
            this.state = 2;
        }
    }

    public void resume() {
        if (this.state == 2) {
            // Restarting lastMillis here keeps the paused interval from being added at the next
            // advance.
            this.lastMillis = System.currentTimeMillis();
            this.state = 1;
        }
    }

    public void advance() {
        if (this.state == 1) {
            long now = System.currentTimeMillis();
            // Clamped at zero, so a system clock that steps backwards never moves playback back.
            long deltaMillis = Math.max(0, now - this.lastMillis);
            this.lastMillis = now;
            long deltaTicks = RtspProxy.msToRtpClock(deltaMillis);
            if (deltaTicks > 0) {
                this.currentTime = Timestamp33.plus(this.currentTime, deltaTicks);
                this.elapsedTicks = Timestamp33.diff(this.startTime, this.currentTime);
                // The position snaps to the cap. For example, with limitTicks 9000 and an elapsed
                // 9500 ticks, currentTime becomes limitTime.
                if (this.elapsedTicks >= this.limitTicks) {
                    this.currentTime = this.limitTime;
                    this.elapsedTicks = this.limitTicks;
                }
                this.elapsedMillis = RtspProxy.rtpClockToMs(this.elapsedTicks);
                this.updateTimestamps();
            }
        }
    }

    public long getStartMillis() {
        return this.lastMillis;
    }

    public long getElapsedMillis() {
        return this.elapsedMillis;
    }

    public Timestamp33 getCurrentTime() {
        return this.currentTime;
    }

    public Uint32Value getVideoTime() {
        return this.videoTime;
    }

    public Uint32Value getAudioTime() {
        return this.audioTime;
    }
}
