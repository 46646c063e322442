package unnamed;

/**
 * The active network as NetworkMonitor reads it: ConnectivityManager type and subtype, a signal
 * level from 0 to 4 and, on WiFi, the network's name. An empty state (no network) has type -1.
 */
public class NetworkState
{
    int type = -1;
    int subtype;
    int signalLevel;
    String networkName;

    public int getType()
    {
        return type;
    }

    public int getSubtype()
    {
        return subtype;
    }

    public int getSignalLevel()
    {
        return signalLevel;
    }

    public String getNetworkName()
    {
        return networkName;
    }
}
