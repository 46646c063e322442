/*
 * Adapts SimpleCallback to the fragment: each onCallback call is forwarded to the fragment's
 * onSearchClosed.
 */
package unnamed;

class ParentCallback
implements SimpleCallback {
    final MediaContentFragment fragment;

    ParentCallback(MediaContentFragment mediaContentFragment) {
        this.fragment = mediaContentFragment;
    }

    @Override
    public void onCallback() {
        this.fragment.onSearchClosed();
    }
}
