package unnamed;

/**
 * No device is passed. The base fetchFile sends a null URL with UnsupportedOperationException.
 */
public interface CloudShareCallback {
    void onFile(ServerUrl serverUrl, Exception exception);
}
