/*
 * Specializes ProxyServer for HLS: every resource gets an http scheme, a LIVE- key prefix and an
 * .m3u8 suffix whatever its type, and each accepted connection is served by an HlsSessionThread.
 * One shared instance is kept. getInstance replaces it when it is absent or stopped, constructing
 * a server that opens its socket and starts accepting, while peekInstance only returns a running
 * instance or null.
 */
package unnamed;

import java.io.IOException;

public class HlsProxyServer extends ProxyServer
{
	private static HlsProxyServer instance;

    
    private HlsProxyServer() throws IOException {
        super("HLSProxyThread");
    }


    public static synchronized HlsProxyServer getInstance() throws IOException 
    {
        
    	if ((instance == null) || (instance.isStopped())) {
            instance = new HlsProxyServer();
        }
        
        AppLog.debug("RP-Proxy", "HLSProxy.getServer");
        return instance;
    }


    public static synchronized HlsProxyServer peekInstance() 
    {
        HlsProxyServer current;
        if (instance == null)
            current = null;
        else if (instance.isStopped())
            current = null;
        else
            current = instance;
        
        return current;
    }


    @Override
    protected String getPrefix(int resourceType) 
    {
    	return "LIVE-";
    }


    @Override
    protected Thread createSessionThread(SocketConnection socket) 
    {
        AppLog.debug("RP-Proxy", "Creating new HLS session thread.");
        return new HlsSessionThread(this, socket);
    }


    @Override
    protected String getScheme(int resourceType) 
    {
    	return "http://";
    }


    @Override
    protected String getSuffix(int resourceType) 
    {
    	return ".m3u8";
    }
}
