package unnamed;

import java.util.List;

/**
 * Reports one item's rename result back to the rename dialog, which counts the finished renames.
 */
final class RenameResultListener implements OperationListener {
    private final RenameDialogFragment owner;

    RenameResultListener(RenameDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(MediaItemManager mgr, int operation, String name, List<MediaLibraryItem> completed,
            List<MediaLibraryItem> notStarted, List<MediaLibraryItem> failed, List<Exception> exceptions) {
        owner.onRenameComplete();
    }
}
