/*
 * Lazily created singleton that listens for connectivity broadcasts on its own handler thread. It
 * reposts each change through NotificationCenter as a connect or disconnect notification carrying
 * the NetworkInfo. close unregisters the receiver and stops the thread. shutdown closes the
 * instance and clears the singleton, so the next getInstance builds a fresh one.
 * isNetworkAvailable and isUrlReachable are one-off checks that do not depend on the receiver.
 */
package unnamed;

import com.altarel.util.URL;

import com.altarel.util.NotificationCenter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import com.altarel.IMP.ui.application.App;

import java.io.Closeable;
import java.net.HttpURLConnection;

//
// NetworkMonitor listens for connectivity changes and posts connect/disconnect notifications.
// It can also check whether a URL is reachable.
//
public class NetworkMonitor2 implements Closeable{

	private static NetworkMonitor2 instance;

	private Context context;
	private ConnectivityReceiver receiver;
	private HandlerThread handlerThread;
	private Handler handler;

	/**
	 * Holds an explicit reference to the monitor and forwards every intent it receives to
	 * onConnectivityChanged.
	 */
	private static class ConnectivityReceiver extends BroadcastReceiver {

		NetworkMonitor2 networkMonitor;

		ConnectivityReceiver(NetworkMonitor2 monitor) {
			networkMonitor = monitor;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			networkMonitor.onConnectivityChanged(intent);
		}
	}

	private NetworkMonitor2(Context context) {
		this.context = context;
		this.receiver = new ConnectivityReceiver(this);

		//
		// Start a thread to handle network connect events.
		//
		handlerThread = new HandlerThread("NetworkManager");
		// The thread must be started before getLooper, because getLooper returns null for a thread
		// that has not started.
		handlerThread.start();
		this.handler = new Handler(handlerThread.getLooper());

		//
		// Register for connectivity notifications.
		//
		IntentFilter connectivityFilter = new IntentFilter();
		connectivityFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// Passing the handler makes onReceive run on the handler thread instead of the main
		// thread.
		this.context.registerReceiver(receiver, connectivityFilter,
				null,
				handler);
	}

	public static synchronized NetworkMonitor2 getInstance() {
		if (instance == null) {
			instance = new NetworkMonitor2(App.getInstance());
		}

		return instance;
	}

	private void onConnectivityChanged(Intent intent) {
		NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		// Only a connected state posts didConnect; every other state, including connecting, posts
		// didDisconnect.
		if (networkInfo.isConnected()) {
			AppLog.debug("RP-Application", "Network connected: " + networkInfo.getTypeName());
			NotificationCenter.getInstance().postNotification("com.altarel.nm.didConnect", networkInfo, this);
		} else {
			AppLog.debug("RP-Application", "Network disconnected: " + networkInfo.getTypeName());
			NotificationCenter.getInstance().postNotification("com.altarel.nm.didDisconnect", networkInfo, this);
		}
	}

	/**
	 * Returns true only for the five mobile network types; Wi-Fi and other types return false.
	 */
	public static boolean isConnectionType(NetworkInfo networkInfo) {
		switch (networkInfo.getType()) {
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
				return true;
			default:
				return false;
		}
	}

	/**
	 * This method should be called when NetworkMonitor is no longer needed, i.e. when releasing the singleton.
	 */
	public static synchronized void shutdown() {
		NetworkMonitor2.getInstance().close();

		//Release the reference to object so that it can be garbage collected if needed
		instance = null;
	}

	/**
	 * Returns true only if a network is active and the URL answers with status 200. The connect
	 * timeout is 1000 ms. Any exception, such as a bad URL, a timeout or an I/O error, yields
	 * false. The connection is always disconnected in the finally block. This does network I/O, so
	 * it must not run on the main thread.
	 */
	public boolean isUrlReachable(String anUrl) {
		boolean isConnected=false;
		if (isNetworkAvailable()) {
			HttpURLConnection urlc=null;
			//try to connect, if no internet connected gives exception
			try {
				urlc=(HttpURLConnection) new URL(anUrl).openConnection2();
				urlc.setConnectTimeout(1000);
				urlc.connect();
				isConnected=urlc.getResponseCode()==200;

			} catch (Exception e) {
				// not reachable

			}finally {
				if (urlc != null) {
					urlc.disconnect();
				}
			}
		}
		return isConnected;
	}


	public boolean isInternetReachable() {
	   return isUrlReachable("http://www.google.com");
	}

	@Override
	public void close() {
		// The receiver is unregistered before its thread quits, so no broadcast is dispatched to a
		// dead looper. context is kept, so isNetworkAvailable still works after close.
		context.unregisterReceiver(receiver);
		handlerThread.quit();
		handlerThread = null;
		receiver = null;
		handler = null;
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// With no active network, for example in airplane mode, this returns false instead of
		// throwing.
		return connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null ? connectivityManager.getActiveNetworkInfo().isConnected() : false;
	}
}
