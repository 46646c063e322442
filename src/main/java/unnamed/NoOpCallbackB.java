/*
 * A completion callback that ignores each result; its manager field is never used.
 */
package unnamed;

class NoOpCallbackB implements OperationCallback {
    final MediaItemManager owner;

    NoOpCallbackB(MediaItemManager manager) {
        owner = manager;
    }

    @Override
    public void onComplete(MediaDevice device, Exception exception) {
        // No-op
    }
}
