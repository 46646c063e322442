package unnamed;

/** Told when one share through a device finished; the exception is null on success. */
public interface ShareCallback {
    void onComplete(MediaDevice device, Exception exception);
}
