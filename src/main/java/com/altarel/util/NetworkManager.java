package com.altarel.util;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The phone's current data network, as the app's requests and features ask about it: whether it is
 * connected, whether it is a mobile (metered) network, and an id for it that the cloud requests
 * carry ("X-RPC-NETWORK").
 */
public final class NetworkManager {

    private static NetworkManager instance;

    private NetworkManager() {
    }

    public static synchronized NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    /** Called by the services that use the network while they run. */
    public static synchronized void init(Context context) {
        getInstance();
    }

    public static synchronized void shutdown() {
        instance = null;
    }

    private NetworkInfo activeNetwork() {
        Context context = ActivityThread.currentApplication();
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public boolean isMobileNetwork() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** "wifi", "mobile" and so on, with the network's extra name when it has one; null offline. */
    public String getNetworkId() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) {
            return null;
        }
        String id = (info.getTypeName() != null ? info.getTypeName() : String.valueOf(info.getType())).toLowerCase(java.util.Locale.US);
        String extra = info.getExtraInfo();
        return extra != null && !extra.isEmpty() ? id + ":" + extra.replace("\"", "") : id;
    }
}
