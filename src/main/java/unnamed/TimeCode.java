package unnamed;

import com.altarel.IMP.activity.video.subtitles.Time;

/**
 * A caption time of the older subtitle code, in milliseconds, read from a format's notation as Time reads it.
 */
public class TimeCode {
    public int millis;

    public TimeCode(String format, String value) {
        this.millis = new Time(format, value).mseconds;
    }

    public int toMilliseconds() {
        return millis;
    }
}
