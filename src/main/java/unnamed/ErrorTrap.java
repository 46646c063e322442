package unnamed;

import android.util.Log;

/**
 * Notes a listener failure that the caller swallowed so that a download goes on. Keeps a count
 * and logs where it was reported from.
 */
final class ErrorTrap {
    private static int count;

    private ErrorTrap() {
    }

    public static synchronized void report() {
        count++;
        StackTraceElement[] trace = new Throwable().getStackTrace();
        String where = trace.length > 1 ? trace[1].toString() : "?";
        Log.w("RP-RTSPProxy", "listener failed (" + count + "): " + where);
    }
}
