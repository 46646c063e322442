package unnamed;

import com.altarel.util.URL;

/**
 * Receives the URL of a file that a device fetched or shared, or the exception that stopped it.
 */
public interface FileCallback {
    void onFile(URL url, Exception exception);
}
