/*
 * A completion callback that discards every result; the stored manager reference is never read.
 */
package unnamed;

class NoOpCallback implements OperationCallback {
    final MediaItemManager owner;

    NoOpCallback(MediaItemManager manager) {
        owner = manager;
    }

    @Override
    public void onComplete(MediaDevice device, Exception exception) {
        // No-op
    }
}
