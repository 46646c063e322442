/*
 * Owns the embedded Jetty HTTP server that shares media on the local network, its upload sessions,
 * a ServerTimeoutManager that drives delayed shutdown, and a single-thread executor for
 * notifications. obtainInstance builds the one static instance, whose constructor reads the
 * sharing preference and starts the server when sharing is on. stopServer and destroy clear that
 * instance, after which getInstance returns null until obtainInstance runs again. Session methods
 * are synchronized on the instance.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class MediaServer
{
    private static MediaServer instance;
    private ExecutorService executor;
    private ServerTimeoutManager serverHelper;
    private boolean dying = false;
    private Server server;
    private HashMap<String,UploadSession> sessions;
    boolean networkSharingEnabled;// network sharing setting, persisted in the preferences

    static
    {
        instance = null;
    }


    //used to determine connectivity it doesn't contain all possible values.
    public static boolean isLocalNetwork(NetworkInfo info)
	{
      boolean result = false;
      // Only Wi-Fi, WiMAX and Ethernet count as local; mobile and every other type give false, and
      // a null info throws.
      int type = info.getType();
      switch (type) {
      case ConnectivityManager.TYPE_WIFI:
      case ConnectivityManager.TYPE_WIMAX:
      case ConnectivityManager.TYPE_ETHERNET:
              result = true;
              break;
      }
      return result;
    }

    public static MediaServer getInstance() {
        return instance;
    }

    public void setNetworkSharingEnabled(boolean enable)
    {
        // Acts only on a real change: the value is persisted, disabling only calls
        // resetShortTimeout on the helper rather than stopping the server here, and enabling
        // restarts the server only when a cloud user is signed in.
        if (networkSharingEnabled != enable) {
            networkSharingEnabled = enable;
            AppUtils.setBooleanPreference("media_server_network_sharing_setting", networkSharingEnabled);
            if (!networkSharingEnabled) {
                if (serverHelper != null) {
                    serverHelper.resetShortTimeout();
                }
            } else if (LibraryUtils.isCloudSignedIn()) {
                restartServer();
            }
            // The notification runs on the executor, off the caller's thread, and is skipped while
            // no executor exists, before the first start or after destroy.
            if(executor != null) {
                SharingChangeNotifier notifier = new SharingChangeNotifier(this);
                executor.submit(notifier);
            }
        }
    }

    private MediaServer()
	{
        // Sharing defaults to on, except on TV devices, when no preference is stored.
        networkSharingEnabled = AppUtils.getBooleanPreference("media_server_network_sharing_setting", !DeviceType.getInstance().isTv());
        restartServer();
    }

    public static MediaServer obtainInstance()
	{
        if (instance == null) {
            instance = new MediaServer();
        }
        return instance;
    }

    private void startServer()
	{
        // port 0 picks any free port; the address is the LAN interface setting (loopback here)
        server = new Server(new java.net.InetSocketAddress(DeviceInfo.getLocalInetAddress(), 0));
        executor = Executors.newSingleThreadExecutor();
		AppLog.info("RP-MediaServer", "MediaServer started!");
		server.setHandler(new MediaServerHandler());
        try
		{
            // The pool allows at most 32 request threads.
            QueuedThreadPool quThrPool = new QueuedThreadPool(32);
            quThrPool.setName("Media server thread pool");
            server.setThreadPool(quThrPool);
            server.start();
            applyIdleTimeouts();
        }
		catch(Exception e)
		{
            e.printStackTrace();
            // A failed start leaves server null, so getPort returns 0 and a later restartServer
            // tries to start again.
            server = null;
        }
    }

    /**
     * Sets every connector's maximum idle time to 22*60*1000 = 1,320,000 ms, i.e. 22 minutes.
     */
    private void applyIdleTimeouts()
    {
        if( server != null) {
            Connector[] connectors = server.getConnectors();
            if(connectors != null) {
                for (Connector connector : connectors) {
                    if (connector != null) connector.setMaxIdleTime(22*60*1000);
                }
            }
        }
    }

    /**
     * The session map exists only after restartServer has created it, so session calls before that
     * or after destroy throw.
     */
    public synchronized UploadSession getSession(String sessionId){
        return sessions.get(sessionId);
    }

    public synchronized void removeSession(String sessionId){
        sessions.remove(sessionId);
    }

    public void setDying(boolean dying){
        AppLog.info("RP-MediaServer", "Set dying: " + dying);
        this.dying = dying;
    }

    public void restartServer()
	{
        try
		{
			// With no server, starts one only when sharing is enabled and creates a fresh timeout
			// manager and empty session map; with a running server, keeps it and disables and
			// resets the pending shutdown timers instead.
			if(server == null && networkSharingEnabled)
			{
				startServer();
				serverHelper = new ServerTimeoutManager();
				sessions = new HashMap<String, UploadSession>();
                setDying(false);
			}
			else if(server != null)
			{
				serverHelper.setTimeoutEnabled(false);
				serverHelper.cancelDestroyTimer();
				serverHelper.resetTimers();
				setDying(false);
			}
        }
		catch(Exception e)
		{
            AppLog.warning("RP-MediaServer", e.getMessage(), e);
        }
    }

    public void updateHelper(boolean flag)
	{
        if(serverHelper != null)
		{
            serverHelper.setPaused(flag);
        }
    }

    /**
     * Stops the server, disposes the timeout manager, deletes the completed and temporary files of
     * every upload session under the instance lock, then shuts the executor down and clears the
     * static instance.
     */
    public void destroy()
    {
        stopServer();
        if(serverHelper != null){
            serverHelper.dispose();
            serverHelper = null;
        }
        synchronized (this) {
        if( sessions != null)
        {
            for( String id : sessions.keySet())
            {
                UploadSession current = sessions.get(id);
                File temp = current.getCompletedFile();
                if( temp != null) temp.delete();
                temp = current.getTempFile();
                if( temp != null) temp.delete();
            }
            sessions.clear();
            sessions = null;
        }
        }
        if( executor != null)
        {
            executor.shutdown();
            executor = null;
        }
        instance = null;
    }

    // stops the jetty server and clears the instance
    public void stopServer()
	{
        try
		{
            if(server != null)
			{
                server.stop();
                AppLog.info("RP-MediaServer", "Server has shut down!");
                server = null;
            }
            // The instance is cleared even when no server was running.
            instance = null;
        }
		catch(Exception e)
		{
            AppLog.warning("RP-MediaServer", e.getMessage(), e);
        }
    }

    public ServerTimeoutManager getServerHelper() {
        return serverHelper;
    }

    /**
     * Reads the first connector's actual bound port; returns 0 while no server is running.
     */
    public int getPort()
	{
        int result = 0;
		if (server!= null)
		{
			int idx=0;
			AppLog.verbose("RP-MediaServer", "Port: " + server.getConnectors()[idx].getLocalPort());
			result = server.getConnectors()[idx].getLocalPort();
		}
        return result;
    }

    public boolean getNetworkSharingEnabled() {
        return networkSharingEnabled;
    }

    public synchronized UploadSession createSession()
    {
        // A random UUID keys each session, so ids do not repeat in practice.
        String sessionId = UUID.randomUUID().toString();
        UploadSession session = new UploadSession(sessionId);
        sessions.put(sessionId, session);
        return session;
    }

    /**
     * Both thread counts require a started server.
     */
    public int getThreadCount() {
        return server.getThreadPool().getThreads();
    }

    public int getIdleThreadCount() {
        return server.getThreadPool().getIdleThreads();
    }

    public boolean getDying() {
        return dying;
    }

    /**
     * With no timeout manager there is nothing to delay, so stopService, pauseService and
     * resumeService each destroy at once.
     */
    public void stopService()
    {
        if (serverHelper != null) {
            serverHelper.startLongTimeout();
        } else {
            destroy();
        }
    }

    public void pauseService()
	{
        if(serverHelper != null){
            serverHelper.startShortTimeout();
        }else{
            destroy();
        }
    }

    public void resumeService()
    {
        if(serverHelper != null){
            serverHelper.endTimeout();
        }else{
            destroy();
        }
    }
}
