/*
 * Gathers identity and network facts about the running Android device: a device id, model and
 * Bluetooth names, a hashed user name, the local address to bind or advertise, and a user-agent
 * string. Every method is static and keeps no state here. The device id is cached in app
 * preferences through AppUtils, so its fallback chain runs only until an id has been stored. MD5
 * values come from Jetty's Credential helper and are reduced to bare uppercase hex.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.altarel.IMP.ui.application.App;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;

import org.eclipse.jetty.util.security.Credential;

public class DeviceInfo
{

    /**
     * Joins manufacturer and model with an underscore unless the model already starts with the
     * manufacturer: maker "Maker" with model "Maker X1" gives "Maker X1", and with model "X1"
     * gives "Maker_X1".
     */
    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String result;
        if (model.startsWith(manufacturer))
            result = model;
        else
        {
            StringBuilder stringbuilder = (new StringBuilder()).append(manufacturer).append("_");
            result = stringbuilder.append(model).toString();
        }
        return result;
    }


    public static String getDeviceId()
    {
        //retrieved only the first time device is used, then it is stored
        String deviceId = AppUtils.getStringPreference("Device_Id", null);
        // Falls back in order: stored preference, Build.SERIAL, the ro.serialno system property
        // read by reflection, then a hash of the Wi-Fi MAC address. Each later step runs only
        // while the id is still null or empty.
        if(deviceId == null || deviceId.isEmpty())
        {
            deviceId = Build.SERIAL;
            if(deviceId == null || deviceId.isEmpty())
            {
                // SystemProperties is a hidden platform class, so it is reached by reflection; any
                // failure is swallowed and the MAC fallback takes over.
                try
                {
                    @SuppressWarnings("rawtypes")
                    Class c = Class.forName("android.os.SystemProperties");
                    @SuppressWarnings("unchecked")
                    Method getStrMethod = c.getMethod("get", new Class[]
                    {
                        String.class
                    });
                    deviceId = (String)getStrMethod.invoke(c, new Object[]
                    {
                        "ro.serialno"
                    });
                }
                catch(Exception exception) { }
                if(deviceId == null || deviceId.isEmpty())
                {
                    // Credential.MD5.digest returns the hex digest with an "MD5:" prefix, which is
                    // stripped so only the hex digits remain.
                    String hashedMac = Credential.MD5.digest(((WifiManager)((App.getInstance()).getSystemService("wifi"))).getConnectionInfo().getMacAddress());
                    if(hashedMac.contains("MD5:"))
                        hashedMac = hashedMac.replace("MD5:", "");
                    // Locale.US keeps the uppercase mapping the same whatever the device locale
                    // is.
                    deviceId = hashedMac.toUpperCase(Locale.US);
                }
            }
            // Only a non-empty id is stored; otherwise nothing is cached and the next call runs
            // the whole chain again.
            if(deviceId != null && !deviceId.isEmpty())
                AppUtils.setStringPreference("Device_Id", deviceId);
            else
                AppLog.error("RP-DevicesManagement", "could not generate a Device ID");
        }
        AppLog.debug("RP-DevicesManagement", (new StringBuilder()).append("getInstanceId -- Device ID : ").append(deviceId).toString());
        return deviceId;
    }

    public static String getApiVersion()
    {
        return "1.0";
    }

    public static String getDeviceType()
    {
        return "mobile";
    }

    /**
     * Hashes the current user display name the same way as the MAC fallback, giving uppercase hex
     * without the prefix.
     */
    public static String getHashedUserName()
    {
        String deviceUserName = LibraryUtils.getCurrentUserDisplayName();
        String hashedStringVersion = Credential.MD5.digest(deviceUserName);
        if(hashedStringVersion.contains("MD5:"))
            hashedStringVersion = hashedStringVersion.replace("MD5:", "");
        hashedStringVersion = hashedStringVersion.toUpperCase(Locale.US);
        return hashedStringVersion;
    }

    /**
     * Returns the text form of getLocalInetAddress, or null when it finds no address or throws.
     */
    public static String getWifiIpAddress()
	{
        String str = null;
        try {
            InetAddress localAddress = getLocalInetAddress();
            if (localAddress != null) {
                str = localAddress.getHostAddress();
            }
        }
        catch (Exception localException){
            AppLog.warning("RP-Http", "Can't resolve my wifi IP address!", localException);
        }
        return str;
    }

    public static InetAddress getLocalInetAddress()
    {
        InetAddress result = null;
        NetworkInterface networkInterface = null;
        Enumeration<NetworkInterface> interfaceEnumeration = null;
        Enumeration<InetAddress> inetAddressEnumeration = null;
        InetAddress inetAddress;
        try
        {
            // LAN discovery and advertising use the interface named by this setting; it points
            // at this machine's loopback address unless set otherwise.
            String lanAddress = AppUtils.getStringPreference("lan_interface_address", "127.0.0.1");
            // The interface scan below runs only when the stored setting is empty; an absent
            // setting yields the loopback default.
            if (lanAddress != null && lanAddress.length() > 0)
                return InetAddress.getByName(lanAddress);
            interfaceEnumeration = NetworkInterface.getNetworkInterfaces();
            while (interfaceEnumeration.hasMoreElements())
            {
                networkInterface = interfaceEnumeration.nextElement();
                inetAddressEnumeration = networkInterface.getInetAddresses();
                while (inetAddressEnumeration.hasMoreElements())
                {
                    inetAddress = inetAddressEnumeration.nextElement();
                    // first non-loopback IPv4 address
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address))
                    {
                        return inetAddress;
                    }
                }
            }
        }
        catch (Exception e)
		{
            AppLog.warning("RP-Http", "Can't resolve my IP address!", e);
        }

        // Reached only when no address qualified or an exception was logged, so callers must
        // handle null.
        return result;
    }

    /**
     * Uses the Bluetooth adapter name, treating a missing adapter, an empty name or any exception
     * as no name, and then falls back to getDeviceModelName.
     */
    public static String getBluetoothName()
    {
        String result = null;
        try
		{
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) result = adapter.getName();
            if (result != null && result.isEmpty()) result = null;
        }
		catch (Exception ingored)
		{ }
        if (result == null)
		  result = getDeviceModelName();
        return result;
    }

    /**
     * Concatenates a fixed app label, the installed version name, the Android release, the model
     * and display build fields and the manufacturer, e.g. "<label>/2.1 Android/4.4
     * <model>/<display> (<manufacturer>)".
     */
    public static String getUserAgent()
    {
        String appName = App.getInstance().getPackageName();
        try
        {
            String versionName = App.getInstance().getPackageManager().getPackageInfo(appName, 0).versionName.toString();
            StringBuilder useragent = new StringBuilder();
            useragent.append("RealPlayer");
            useragent.append("/");
            useragent.append(versionName);
            useragent.append(" Android/");
            useragent.append(Build.VERSION.RELEASE);
            useragent.append(" ");
            useragent.append(Build.MODEL);
            useragent.append("/");
            useragent.append(Build.DISPLAY);
            useragent.append(" (");
            useragent.append(Build.MANUFACTURER);
            useragent.append(")");
            return useragent.toString();
        }
        catch(PackageManager.NameNotFoundException e)
        {
            // A missing package info is turned into an unchecked IllegalArgumentException, so
            // callers need no checked handler.
            throw new IllegalArgumentException("Unable to get the version name");
        }
    }


}
