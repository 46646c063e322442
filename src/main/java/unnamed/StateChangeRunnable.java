package unnamed;

class StateChangeRunnable
implements Runnable {
    final MediaContentFragment fragment;
    final String key;
    final Object value;
    final Object device;

    StateChangeRunnable(MediaContentFragment fragment, String key, Object value, Object device) {
        this.fragment = fragment;
        this.key = key;
        this.value = value;
        this.device = device;
    }

    @Override
    public void run() {
        // Keys are matched by reference (==), not by equals. An unmatched key does nothing.
        if ("NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE" == this.key) {
            this.fragment.deleteMediaItemSafe(this.value);
        } else if ("dev.state.change" == this.key && this.device instanceof MediaDevice) {
            // For this key, value must be an Integer. The newer device layer posts the same name
            // for its own devices; those are not this page's.
            this.fragment.onMediaDownloadUpdate((MediaDevice)this.device, (Integer)this.value);
        }
    }
}
