/*
 * Tracks mobile signal strength and describes the active network. A single instance, created by
 * getInstance, registers with the TelephonyManager for signal-strength updates and stores a 0–4
 * level that getNetworkInfo reports for mobile networks; for Wi-Fi the level comes from the RSSI
 * instead. describeNetwork formats the type name, level and network name into one line, and close
 * unregisters the listener and clears the instance so the next getInstance registers a new one.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.altarel.IMP.ui.application.App;

import java.io.Closeable;

public class NetworkMonitor extends PhoneStateListener
    implements Closeable
{

   private static NetworkMonitor instance = null;
   /**
    * Written by onSignalStrengthsChanged and read by getNetworkInfo for mobile connections; 0
    * until the first update.
    */
   private int signalLevel;

    /**
     * GSM readings map to 0–4 by thresholds, with 2 or below and the value 99 both giving 0; e.g.
     * 9 gives 3. Otherwise the CDMA level is used unless the EVDO level is nonzero, in which case
     * the lower nonzero of the two wins, e.g. CDMA 3 and EVDO 2 give 2, and CDMA 0 and EVDO 2 give
     * 2.
     */
    private int computeLevel(SignalStrength signalstrength) {
        int i = 0;
    	i = 2;
    	int j = 0;
    	
		if(signalstrength.isGsm())
		{
			j = signalstrength.getGsmSignalStrength();
			
			if(j <= 2 || j == 0x63)
			    i = 0;
			else
			if(j >= 12)
			    i = 4;
			else
			if(j >= 8)
			    i = 3;
			else
			if(j >= 5)
			    i = 2;
			else
			    i = 1;
		}
		else
		{
			i = cdmaLevel(signalstrength);
			j = evdoLevel(signalstrength);
			
			if(j != 0) {
				if(i == 0)
					i = j;
				else
				if(i >= j)
					i = j;
			}
		}
	      
        return i;
    }

	/**
	 * Synchronized so concurrent first calls create and register only one monitor.
	 */
	public static synchronized NetworkMonitor getInstance() {
        if(instance == null)
            instance = new NetworkMonitor();
        
        return instance ;
    }

    /**
     * Type 0 is named by its subtype, types 1 and 9 are WiFi and Ethernet, and any other type or
     * unlisted subtype gives "Unknown"; subtypes 5, 6 and 12 all read as EVDO.
     */
    private static String networkTypeName(NetworkState networkstate) {
        String s = null;
        
        switch(networkstate.getType()){
        case 0: // '\0'
	        switch(networkstate.getSubtype()){
	        
	        default:
	        	 s = "Unknown";
	             break;
	
	        case 1: // '\001'
	        	s = "GPRS";
	        	break;
	    
	        case 2: // '\002'
	        	s = "EDGE";
	        	break;
	    
	        case 3: // '\003'
	        	s = "UMTS";
	        	break;
	    
	        case 4: // '\004'
	        	s = "CDMA";
	        	break;
	         
	        case 8: // '\b'
	        	s = "HSDPA";
	        	break;
	    
	        case 9: // '\t'
	        	s = "HSUPA";
	        	break;
	    
	        case 10: // '\n'
	        	s = "HSPA";
	        	break;
	    
	        case 11: // '\013'
	        	s = "iDen";
	        	break;
	    
	        case 7: // '\007'
	        	s = "1xRTT";
	        	break;
	        	
	        case 5: // '\005'
	        case 6: // '\006'
	        case 12: // '\f'
	        	s = "EVDO";
	        	
	        	break;
	    
	        case 13: // '\r'
	        	s = "LTE";
	        	break;
	    
	        case 14: // '\016'
	        	s = "eHRPD";
	        	break;
	
	        case 15: // '\017'
	        	s = "HSPA+";
	        	break;
	        }
	        break;
        	
        default:
        	s = "Unknown";
        	break;
        	
        case 1: // '\001'    
        	s = "WiFi";
        	break;
        	
        case 9: 
    	
        	s = "Ethernet";
        	break;
        }
    
        return s ;
    }

    /**
     * Scores dBm and Ec/Io separately on 0–4 and returns the weaker score, e.g. -80 dBm (3) with
     * -120 Ec/Io (2) gives 2; readings below the lowest thresholds score 0.
     */
    private int cdmaLevel(SignalStrength signalstrength)
    {
    	   	
        int i = signalstrength.getCdmaDbm();
        int j = signalstrength.getCdmaEcio();
        int k = 0;
        int l =  0;
        
       
		if(i >= -75)
		    k = 4;
		else
		if(i >= -85)
		    k = 3;
		else
		if(i >= -95)
		    k = 2;
		else
		if(i >= -100)
		    k = 1;
		
		if(j >= -90)
			l = 4;
        else
        if(j >= -110)
            l = 3;
        else
        if(j >= -130)
            l = 2;
        else
        if(j >= -150)
            l = 1;
        
        return k < l ? k : l;
    }

	/**
	 * Returns the state as NetworkState's constructor leaves it when there is no
	 * ConnectivityManager or no active network. For a mobile network it takes the level held by
	 * the monitor, creating and registering the monitor on first use; for Wi-Fi it converts the
	 * RSSI into one of 5 levels and adds the SSID.
	 */
	public static NetworkState getNetworkInfo() {
        NetworkState networkstate = new NetworkState();
        ConnectivityManager connectivitymanager = (ConnectivityManager)App.getInstance().getSystemService("connectivity");
        
        if(connectivitymanager == null)
            return networkstate;
        NetworkInfo networkinfo = connectivitymanager.getActiveNetworkInfo();
        if(networkinfo == null)
            return networkstate;
        
        {
	        networkstate.type = networkinfo.getType();
	        networkstate.subtype = networkinfo.getSubtype();
        }
	        
        switch(networkinfo.getType())  {
        default:
        	break;

        case 0: // '\0'
        	networkstate.signalLevel = getInstance().signalLevel;
        	networkstate.networkName = null;
        	break;
        	
        case 1: // '\001'    
	        
	        WifiManager wifimanager = (WifiManager)App.getInstance().getSystemService("wifi");
          
	        WifiInfo wifiinfo = wifimanager.getConnectionInfo();
	        networkstate.signalLevel = WifiManager.calculateSignalLevel(wifiinfo.getRssi(),5);
	        networkstate.networkName = wifiinfo.getSSID();
	        break;
        }
        
    
        return networkstate ;
    }

    /**
     * Same scheme as cdmaLevel with EVDO dBm and signal-to-noise thresholds, e.g. -70 dBm (3) and
     * SNR 6 (3) give 3.
     */
    private int evdoLevel(SignalStrength signalstrength)
    {
         
        int i = signalstrength.getEvdoDbm();
        int j = signalstrength.getEvdoSnr();
        int k = 0;
        int l = 0;
        
		if(i >= -65)
		    k = 4;
		else
		if(i >= -75)
		    k = 3;
		else
		if(i >= -90)
		    k = 2;
		else
		if(i >= -105)
		    k = 1;
		
		if(j >= 7)
			l = 4;
        else
        if(j >= 5)
            l = 3;
        else
        if(j >= 3)
            l = 2;
        else
        if(j >= 1)
            l = 1;

        return k < l ? k : l;
    }

    /**
     * Lists type and signal level on every call and adds the network name only when one is set,
     * which getNetworkInfo does for Wi-Fi, e.g. "Network type: WiFi, SS: 3, Network name: ...".
     */
    public static String describeNetwork() {
    	 String s;
    	
    	 NetworkState networkstate = getNetworkInfo();
         StringBuffer stringbuffer = new StringBuffer();
         
	     {
	         stringbuffer.append("Network type: ");
	         stringbuffer.append(networkTypeName(networkstate));
	         stringbuffer.append(", SS: ");
	         stringbuffer.append(networkstate.getSignalLevel());
         }
	     
         if(networkstate.getNetworkName() != null)
         {
             stringbuffer.append(", Network name: ");
             stringbuffer.append(networkstate.getNetworkName());
         }
         s = stringbuffer.toString();
         
		return s;
    }
    
    /**
     * Listening with events 0 stops all updates to this listener; clearing instance lets the next
     * getInstance build a fresh monitor.
     */
    @Override
    public synchronized void close() {
        TelephonyManager telephonymanager = (TelephonyManager)App.getInstance().getSystemService("phone");
        
        telephonymanager.listen(this, 0);
   
        instance = null;
        
        return;
    }

    /**
     * Replaces the stored level on each update, so getNetworkInfo reads the latest reading.
     */
    @Override
    public void onSignalStrengthsChanged(SignalStrength signalstrength)
    {
        signalLevel = computeLevel(signalstrength);
    }

    
    /**
     * Private so instances come only through getInstance; 256 is
     * PhoneStateListener.LISTEN_SIGNAL_STRENGTHS, which delivers onSignalStrengthsChanged.
     */
    private NetworkMonitor() {
    	signalLevel = 0;
       
        TelephonyManager telephonymanager = (TelephonyManager)App.getInstance().getSystemService("phone");
    	telephonymanager.listen(this, 256);
   
    }
}
