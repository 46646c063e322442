/*
 * Maps the device's active network to a NetworkType buffer class. getActiveNetworkInfo2 asks the
 * connectivity system service for the active network, and the public helpers first check that a
 * network exists and is connected. Only then does getNetworkType classify it: Wi-Fi directly,
 * mobile subtypes into 3G or 4G groups, and everything else as unknown.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtils {
	

	//Connectivity
    public static NetworkInfo getActiveNetworkInfo2(Context context) {
        ConnectivityManager connectivity =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The result is null when no network is active, which both callers check before using it.
        return connectivity.getActiveNetworkInfo();
    }

    /**
     * Wi-Fi ignores the subtype, and every mobile case returns straight from the switch, so typeId
     * is only set for Wi-Fi and non-mobile types. Example: TYPE_MOBILE with NETWORK_TYPE_LTE
     * returns Type_4G.
     */
    public static NetworkType getNetworkType(int type, int substype) {
    	NetworkType typeId;
    	if (type == ConnectivityManager.TYPE_WIFI) {
    		typeId = NetworkType.Type_WiFi;
    	} else if (type == ConnectivityManager.TYPE_MOBILE) {
    		switch (substype) {
		    case TelephonyManager.NETWORK_TYPE_1xRTT:return NetworkType.Type_3G;
		    case TelephonyManager.NETWORK_TYPE_CDMA: return NetworkType.Type_3G;
		    case TelephonyManager.NETWORK_TYPE_EDGE: return NetworkType.Type_3G;
		    case TelephonyManager.NETWORK_TYPE_EVDO_0: return NetworkType.Type_3G;
		    case TelephonyManager.NETWORK_TYPE_EVDO_A: return NetworkType.Type_3G;
		    case TelephonyManager.NETWORK_TYPE_GPRS: return NetworkType.Type_3G;
		    case TelephonyManager.NETWORK_TYPE_HSDPA: return NetworkType.Type_4G;
		    case TelephonyManager.NETWORK_TYPE_HSPA: return NetworkType.Type_3G;
		    case TelephonyManager.NETWORK_TYPE_HSUPA: return NetworkType.Type_4G;
		    case TelephonyManager.NETWORK_TYPE_UMTS: return NetworkType.Type_3G;
		    case 11: // TelephonyManager.NETWORK_TYPE_IDEN
		    		return NetworkType.Type_3G;
		    case TelephonyManager.NETWORK_TYPE_EVDO_B: return NetworkType.Type_4G;
		    case TelephonyManager.NETWORK_TYPE_LTE: return NetworkType.Type_4G;
		    case TelephonyManager.NETWORK_TYPE_EHRPD: return NetworkType.Type_3G;
            case 15: // TelephonyManager.NETWORK_TYPE_HSPAP
        		return NetworkType.Type_4G;

		    //All remaining cases, if any
	        default: return NetworkType.Type_Unknown;
    		}
    	} else {
    		typeId = NetworkType.Type_Unknown;    		
    	}
    	return typeId;
    }

    /**
     * False when no network is active, when it is not connected, or when it is Wi-Fi or another
     * non-mobile type.
     */
    public static  boolean isMobileConnected(Context context) {
    	NetworkInfo networkInfo = getActiveNetworkInfo2(context);
        return networkInfo != null
        		&& networkInfo.isConnected()
        		&& networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Returns null rather than Type_Unknown when no network is active or connected, so callers
     * must handle null.
     */
    public static NetworkType getConnectedNetworkType(Context context) {
    	NetworkInfo networkInfo = getActiveNetworkInfo2(context);
        return networkInfo != null && networkInfo.isConnected() ? getNetworkType(networkInfo.getType(), networkInfo.getSubtype()) : null;	
    }

}
