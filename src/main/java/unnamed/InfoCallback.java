/*
 * Reports a device and URL, as from fetchInfo, with any exception.
 */
package unnamed;

import com.altarel.util.URL;

public interface InfoCallback {
    void onInfo(MediaDevice mediaDevice, URL serverUrl, Exception exception);
}
