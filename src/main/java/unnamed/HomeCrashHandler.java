/*
 * Uncaught-exception handler for Home. A ConcurrentModificationException is only logged as a
 * warning and not passed on; every other throwable goes to the handler returned by
 * Home.getExceptionHandler.
 */
package unnamed;

import com.altarel.IMP.ui.application.Home;

import java.util.ConcurrentModificationException;

public class HomeCrashHandler implements Thread.UncaughtExceptionHandler {
    final Home home;

    public HomeCrashHandler(final Home home) {
        this.home = home;
    }

    @Override
    public void uncaughtException(final Thread t, final Throwable th) {
        if (th instanceof ConcurrentModificationException) {
            AppLog.warning("RP-ChromeCast", "ConcurrentModificationException has occurred", th);
        }
        else {
            Home.getExceptionHandler(this.home).uncaughtException(t, th);
        }
    }
}
