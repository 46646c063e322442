package unnamed;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the network a connectivity change is about: true for a wide-area (Wi-Fi or Ethernet)
 * connection, false for the mobile network.
 */
public final class NetworkInfoHelper {

    private NetworkInfoHelper() {
    }

    public static boolean isConnectionType(NetworkInfo info) {
        return info != null && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }
}
