/*
 * Answers connectivity questions from Android's ConnectivityManager. Each check returns false,
 * instead of throwing, when the manager or the queried NetworkInfo is null.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

public class NetworkUtils2 
{
	private final static char fileSeparator = File.separatorChar; 

	/**
	 * Returns true if network interfaces are available (does not mean that
	 * they're reachable)
	 */
	public static boolean isNetworkAvailable(Context context) 
	{
		// Looks only at the active network and reports isAvailable, not isConnected, so a network
		// that is available but not connected still yields true.
		boolean isConnected;
		NetworkInfo ni = null;
		ConnectivityManager cm = (ConnectivityManager) context
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (cm == null) {
			isConnected = false;
		}
		else {
			ni = cm.getActiveNetworkInfo();
			if (ni == null) {
				isConnected = false;
			}
			else {
				isConnected = ni.isAvailable();
			}
		}
		return isConnected;
	}

	
	/**
	 * Reads the Wi-Fi NetworkInfo and reports whether it is connected.
	 */
	public static boolean isWifiConnected(Context context) 
	{
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (connManager != null) {
			NetworkInfo aNetworkInfo = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (aNetworkInfo != null)
				return aNetworkInfo.isConnected();
		}
		
		return false;
	}
	

	/**
	 * Same check as isWifiConnected but for network type 0, fetching the manager by its service
	 * name string.
	 */
	public static boolean isMobileConnected(Context context) 
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) 
				context.getSystemService("connectivity");
		
		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager.getNetworkInfo(0);
			
			if (networkInfo != null) {
				return networkInfo.isConnected();
			}
		}
		
		return false;
	}

	
	/**
	 * Same check for the Ethernet network type.
	 */
	public static boolean isEthernetConnected(Context context) 
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) 
				context.getSystemService("connectivity");
		
		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
			
			if (networkInfo != null) {
				return networkInfo.isConnected();
			}
		}
		
		return false;
	}
}
