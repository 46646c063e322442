package unnamed;

/**
 * Told when every item of a rename has been renamed.
 */
public interface RenameCallback {
    void onComplete();
}
