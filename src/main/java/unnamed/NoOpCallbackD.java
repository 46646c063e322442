/*
 * A completion callback that drops every outcome; the manager reference is kept but unused.
 */
package unnamed;

class NoOpCallbackD implements OperationCallback {
    final MediaItemManager owner;

    NoOpCallbackD(MediaItemManager manager) {
        owner = manager;
    }

    @Override
    public void onComplete(MediaDevice device, Exception exception) {
        // No-op
    }
}
