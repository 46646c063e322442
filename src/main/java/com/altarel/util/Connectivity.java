/*
 * Classifies the device's active network into a coarse family: Wi-Fi, 3G, 4G or unknown.
 * getNetworkFamily reads the active NetworkInfo through ConnectivityManager and, when it is
 * connected, maps its type and subtype with getNetworkTypeFamily. isMobileConnected checks for a
 * connected mobile network using the same lookup.
 */
package com.altarel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class Connectivity {


    /**
     * Each constant carries two speed figures, download then upload, so Type_WiFi has a download
     * of 819200 and an upload of 409600. Type_Unknown uses the same figures as Type_3G.
     */
    public enum NetworkTypeFamily {
        Type_3G(204800L, 102400L),
        Type_4G(409600L, 307200L),
        Type_WiFi(819200L, 409600L),
        Type_Unknown(204800L, 102400L);

        private final long uploadSpeed;
        private final long  downloadSpeed;



        /**
         * The argument order is the reverse of the field declarations: the first value goes to
         * downloadSpeed.
         */
        private NetworkTypeFamily(long downloadSpeed,  long uploadSpeed) {
            this.uploadSpeed  = uploadSpeed;
            this.downloadSpeed =  downloadSpeed;
        }

    }




    /**
     * getActiveNetworkInfo returns null when no network is active, so callers must check the
     * result.
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo();
    }


    /**
     * Returns null, not Type_Unknown, when there is no active network or it is not connected.
     * Type_Unknown instead means connected on a type or subtype that the mapping does not list.
     */
    public static NetworkTypeFamily getNetworkFamily(Context context) {
        NetworkInfo info = getNetworkInfo(context);

        if(info!=null && info.isConnected()) {
            return getNetworkTypeFamily(info.getType(), info.getSubtype());
        }
        return null;
    }

    /**
     * False when there is no active network, when it is not connected, or when its type is not
     * TYPE_MOBILE.
     */
    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);

        return info!=null && info.isConnected() && info.getType() ==   ConnectivityManager.TYPE_MOBILE ;
    }

    /**
     * Wi-Fi maps straight to Type_WiFi and mobile connections are split by subtype; any other
     * type, such as Ethernet or Bluetooth, stays Type_Unknown. Example: TYPE_MOBILE with
     * NETWORK_TYPE_HSPAP gives Type_4G, while NETWORK_TYPE_HSPA gives Type_3G.
     */
    public static NetworkTypeFamily getNetworkTypeFamily(int connectionType, int connectionSubType) {
        NetworkTypeFamily mNetworkTypeFamily  = NetworkTypeFamily.Type_Unknown;
        if(connectionType == ConnectivityManager.TYPE_WIFI){
            mNetworkTypeFamily  = NetworkTypeFamily.Type_WiFi;
        } else if (connectionType == ConnectivityManager.TYPE_MOBILE){

            // HSDPA, HSUPA, EVDO_B, HSPAP and LTE are put in Type_4G, and the remaining listed
            // subtypes fall in Type_3G.
            switch(connectionSubType){
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    mNetworkTypeFamily = NetworkTypeFamily.Type_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    mNetworkTypeFamily = NetworkTypeFamily.Type_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    mNetworkTypeFamily = NetworkTypeFamily.Type_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    mNetworkTypeFamily = NetworkTypeFamily.Type_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    mNetworkTypeFamily = NetworkTypeFamily.Type_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    mNetworkTypeFamily = NetworkTypeFamily.Type_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    mNetworkTypeFamily = NetworkTypeFamily.Type_4G;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    mNetworkTypeFamily = NetworkTypeFamily.Type_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    mNetworkTypeFamily = NetworkTypeFamily.Type_4G;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    mNetworkTypeFamily = NetworkTypeFamily.Type_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    mNetworkTypeFamily = NetworkTypeFamily.Type_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    mNetworkTypeFamily = NetworkTypeFamily.Type_4G;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    mNetworkTypeFamily = NetworkTypeFamily.Type_4G;
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    mNetworkTypeFamily = NetworkTypeFamily.Type_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    mNetworkTypeFamily = NetworkTypeFamily.Type_4G;
                    break;
                // Any subtype not listed above also ends up as Type_Unknown.
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                default:
                    mNetworkTypeFamily = NetworkTypeFamily.Type_Unknown;
                    break;
            }
        }
        return mNetworkTypeFamily;
    }


}
