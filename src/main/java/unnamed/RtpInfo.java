/*
 * Collects a track's url, sequence number and RTP time for a PLAY reply and formats them as an
 * RTP-Info header value. The has flags record which optional parts were set, so a set value of
 * zero is still emitted.
 */
package unnamed;

//  该数据用在 rtsp 的 play 回复中
class RtpInfo {
    public String path;
    public String host;

    public String url;
    public int seq;
    public long rtpTime;
    public boolean hasSeq = false;
    public boolean hasRtpTime = false;

    public void setSeq(int seq) {
        this.seq = seq;
        this.hasSeq = true;
    }

    public void setRtpTime(long rtpTime) {
        this.rtpTime = rtpTime;
        this.hasRtpTime = true;
    }

    public boolean isComplete() {
        return this.hasSeq && this.hasRtpTime;
    }

    /**
     * Uses host/path when url is null; host "h", path "t" and seq 7 alone give "url=h/t;seq=7".
     */
    public String toHeaderValue() {
        StringBuffer info = new StringBuffer();
        info.append("url").append('=');
        if (this.url != null) {
            info.append(this.url);
        } else {
            info.append(this.host).append('/').append(this.path);
        }

        if (this.hasSeq) {
            info.append(';').append("seq");
            info.append('=').append(this.seq);
        }

        if (this.hasRtpTime) {
            info.append(';').append("rtptime");
            info.append('=').append(this.rtpTime);
        }

        return info.toString();
    }
}
