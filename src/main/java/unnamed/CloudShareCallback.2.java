/*
 * Reports a URL result, or the exception that prevented one.
 */
package unnamed;

import com.altarel.util.URL;

public interface CloudShareCallback {
    void onFile(URL serverUrl, Exception exception);
}
