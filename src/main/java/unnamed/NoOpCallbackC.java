/*
 * A completion callback that does nothing on completion; the stored manager goes unread.
 */
package unnamed;

class NoOpCallbackC implements OperationCallback {
    final MediaItemManager owner;

    NoOpCallbackC(MediaItemManager manager) {
        owner = manager;
    }

    @Override
    public void onComplete(MediaDevice device, Exception exception) {
        // No-op
    }
}
