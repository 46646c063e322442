/*
 * Receives one batch result: an operation code, an optional name, and the completed, not-started
 * and failed items with their exceptions.
 */
package unnamed;

import java.util.List;

public interface OperationListener {
    public void onResult(MediaItemManager mgr, int operation, String name, List<MediaLibraryItem> completed,
                         List<MediaLibraryItem> notStarted, List<MediaLibraryItem> failed, List<Exception> exceptions);
}
