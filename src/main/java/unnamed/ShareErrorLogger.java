/*
 * Listener for MediaItemManager results that logs a warning for each exception reported. It
 * ignores the successful, running and unsuccessful lists.
 */
package unnamed;

import java.util.List;

/**
 * Logs exceptions from MediaItemManager operation results
 */
final class ShareErrorLogger implements OperationListener {

    @Override
    public void onResult(MediaItemManager manager, int operation, String action, List<MediaLibraryItem> successful, List<MediaLibraryItem> running, List<MediaLibraryItem> unsuccessful, List<Exception> exceptions) {
        // A null or empty exception list logs nothing.
        if (exceptions != null && exceptions.size() != 0) {
            for (Exception exception : exceptions) {
                AppLog.warning("RP-Share", exception.getMessage(), exception);
            }
        }
    }

}
