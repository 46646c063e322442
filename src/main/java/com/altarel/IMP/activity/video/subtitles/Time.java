package com.altarel.IMP.activity.video.subtitles;

import java.util.Locale;

/**
 * A point in time of a subtitle file, read from the notation of its format.
 * Formats: "hh:mm:ss,ms" (SRT), "h:mm:ss.cs" (ASS/SSA, SubViewer), "h:m:s:f/fps" (SCC, STL; the value is
 * "hh:mm:ss:ff/fps"), "clock" (TTML clock time or offset time) and "ms" (SAMI).
 */
public class Time {
    public int mseconds;

    public Time(String format, String value) {
        value = value.trim();
        if ("hh:mm:ss,ms".equalsIgnoreCase(format)) {
            String[] hms = value.split("[:,.]");
            mseconds = toMs(hms[0], hms[1], hms[2]) + Integer.parseInt(hms[3].trim());
        } else if ("h:mm:ss.cs".equalsIgnoreCase(format)) {
            String[] hms = value.split("[:.]");
            mseconds = toMs(hms[0], hms[1], hms[2]) + Integer.parseInt(hms[3].trim()) * 10;
        } else if ("h:m:s:f/fps".equalsIgnoreCase(format)) {
            String[] parts = value.split("/");
            float fps = Float.parseFloat(parts[1]);
            String[] hmsf = parts[0].split("[:;.]");
            mseconds = toMs(hmsf[0], hmsf[1], hmsf[2]) + Math.round(Integer.parseInt(hmsf[3]) * 1000 / fps);
        } else if ("clock".equalsIgnoreCase(format)) {
            mseconds = parseClock(value);
        } else if ("ms".equalsIgnoreCase(format)) {
            mseconds = Integer.parseInt(value);
        } else {
            throw new IllegalArgumentException("Unknown time format: " + format);
        }
    }

    private static int toMs(String h, String m, String s) {
        return (Integer.parseInt(h.trim()) * 3600 + Integer.parseInt(m.trim()) * 60 + Integer.parseInt(s.trim())) * 1000;
    }

    /** TTML: "hh:mm:ss.fraction", "hh:mm:ss:frames" (30 fps) or an offset like "1.5s", "200ms", "2m", "1h". */
    private static int parseClock(String value) {
        if (value.contains(":")) {
            String[] hms = value.split(":");
            int ms = (Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60) * 1000;
            ms += Math.round(Float.parseFloat(hms[2]) * 1000);
            if (hms.length > 3) {
                ms += Math.round(Float.parseFloat(hms[3]) * 1000 / 30);
            }
            return ms;
        }
        if (value.endsWith("ms")) {
            return Math.round(Float.parseFloat(value.substring(0, value.length() - 2)));
        }
        float n = Float.parseFloat(value.substring(0, value.length() - 1));
        switch (value.charAt(value.length() - 1)) {
            case 'h': return Math.round(n * 3600000);
            case 'm': return Math.round(n * 60000);
            case 's': return Math.round(n * 1000);
            default: return Math.round(Float.parseFloat(value) * 1000);
        }
    }

    public int getMilliseconds() {
        return mseconds;
    }

    /** The time in SRT notation, "hh:mm:ss,ms". */
    public String getSrtTime() {
        return String.format(Locale.US, "%02d:%02d:%02d,%03d", mseconds / 3600000, mseconds / 60000 % 60,
                mseconds / 1000 % 60, mseconds % 1000);
    }
}
