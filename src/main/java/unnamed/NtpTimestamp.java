/*
 * Converts Unix milliseconds to NTP seconds and fraction. For example, 1500 ms gives seconds 1
 * plus the epoch offset, and a fraction of 500 × fractionScale.
 */
package unnamed;

class NtpTimestamp {
    public long seconds;
    public long fraction;

    public static long fractionScale = 4294967;

    private NtpTimestamp() {
    }

    public static NtpTimestamp fromMillis(long milliseconds) {
        NtpTimestamp timestamp = new NtpTimestamp();
        timestamp.seconds = (milliseconds / 1000) + 2208988800L;
        timestamp.fraction = (milliseconds % 1000) * fractionScale;
        return timestamp;
    }
}
