package unnamed;

/**
 * The base fetchInfo echoes the requested identifier with a null exception.
 */
public interface InfoCallback {
    void onInfo(MediaDevice mediaDevice, ServerUrl serverUrl, Exception exception);
}
