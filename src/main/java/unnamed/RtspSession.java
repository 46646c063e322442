/*
 * Groups what identifies one proxied stream (host, path, port, media name and port, source type
 * and a header table) with static helpers that build session ids and RTSP URLs.
 */
package unnamed;

import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Random;

class RtspSession {
    /**
     * Increases by one on each generateId call and leads the id.
     */
    private static int counter = 1;

    private static final Random random = new SecureRandom();

    String host;
    String path;
    int port;
    String mediaName;
    int mediaPort;
    StreamSource streamType;
    final Hashtable<String, String> headers;

    public RtspSession(String host, String path, int port, String mediaName, int mediaPort, StreamSource streamType, Hashtable<String, String> map) {
        this.host = host;
        this.path = path;
        this.port = port;
        this.mediaName = mediaName;
        this.mediaPort = mediaPort;
        this.streamType = streamType;
        this.headers = map;
    }

    /**
     * Format is counter, '-', RtspProxy.sessionPrefixes[idx], then a random number; idx must be a
     * valid index.
     */
    public static String generateId(int idx) {
        return Integer.toString(counter++) + "-" + RtspProxy.sessionPrefixes[idx] + Math.abs(random.nextLong());
    }

    /**
     * Text after the last '/', or the whole path; "a/b/c" gives "c", "a/" gives "".
     */
    public static String lastPathSegment(String path) {
        int p = path.lastIndexOf("/");
        return p >= 0 ? path.substring(p + 1) : path;
    }

    public static String buildRtspUrl(String host, int port, String fixname) {
        return "rtsp://" + host + ":" + port + "/" + fixname;
    }
}
