package unnamed;

/**
 * Receives the URL of a file that a device fetched or shared, or the exception that stopped it.
 */
public interface FileCallback {
    void onFile(Url url, Exception exception);
}
