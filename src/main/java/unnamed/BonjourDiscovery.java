/*
 * Runs local-network service discovery over multicast DNS and advertises this device's media
 * server on the same responder. The lifecycle calls start, refresh, resume and release are
 * synchronized, and they only queue StartDiscoveryTask or StopDiscoveryTask on a single-thread
 * executor, so setup and teardown run one at a time in the order queued. Those tasks and
 * ZeroconfListener read and write this object's package fields directly: the JmDNS instance, the
 * listener, the multicast lock, the discovering2 flag, and the lists, path and server type of
 * resolved services. Advertising is tied to the JmDNS instance, so it is done from the start task
 * and withdrawn before the instance closes.
 */
package unnamed;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BonjourDiscovery extends DeviceManager2 {

    /**
     * Full multicast DNS type names; the start task adds a listener for each one and the stop task
     * removes the listener from each.
     */
    static final String[] serviceTypes = new String[] {"_http._tcp.local.", "_rp-media._tcp.local."};
    /**
     * Set on the executor thread when a start task begins setup, and cleared by releaseResources
     * or a stop task. It makes a second queued start return early, and it lets refresh queue a
     * stop only while discovery runs.
     */
    boolean   discovering2;
    // Jmdns
    JmDNS jmDns = null;
    ServiceListener listener = null;
    WifiManager.MulticastLock multicastLock = null;
    /**
     * Holds "address:port" strings, one per host address of each resolved service, appended by the
     * listener and not cleared in this class.
     */
    ArrayList<String> discoveredAddresses = new ArrayList<String>();
    ArrayList<ServiceInfo> discoveredServices = new ArrayList<ServiceInfo>();
    Context context = null;
    /**
     * servicePath and serverType hold the values chosen for the most recently resolved service,
     * set just before that service is pinged.
     */
    String servicePath = null;
    private ExecutorService     executor;
    int   serverType;

    public BonjourDiscovery(Context context) {
        this(context, null);
    }

    public BonjourDiscovery(Context context, Handler uiHandler) {
        super(context);
        this.context = context;
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Tears everything down and leaves the object ready for a new start. The executor is shut down
     * and nulled so start builds a fresh one, and services are unregistered before JmDNS closes.
     * Failures are only logged, so the later steps and the flag reset still run. When this is
     * called from a task, shutdownNow interrupts the thread that is running it.
     */
    final void releaseResources() {
        if (executor != null) {
            try {
                executor.shutdownNow();
            } catch (Exception e) {
                AppLog.info("RP-DevicesManagement", "There was an error while closing executorService");
            } finally {
                executor = null;
            }
        }
        if (jmDns != null) {
            try {
                onSharingOff();
                jmDns.close();
            } catch (Exception e) {
                AppLog.info("RP-DevicesManagement", "There was an error while closing jmDNS");
            } finally {
                jmDns = null;
            }
        }
        discovering2 = false;
    }

    @Override
    public synchronized void start() {
        // A live executor is reused; once releaseResources has shut it down and nulled it, a new
        // one is made so the start task can run.
        if (executor != null && !executor.isShutdown() && !executor.isTerminated()) {
        } else {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.submit(new StartDiscoveryTask(this));
        if (AppConfig.debugModeDev)
            AppLog.debug("RP-DevicesManagement","RP-DevicesManagement RP_Zeroconf setUp() --");
    }
    protected void advertiseMediaServer() {
        // Registers only when all three conditions hold: a JmDNS instance exists, the user is
        // signed in to the cloud, and network sharing is on. Otherwise the call does nothing.
        if (jmDns != null && LibraryUtils.isCloudSignedIn() && MediaServer.obtainInstance().getNetworkSharingEnabled()) {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("model", DeviceInfo.getDeviceModelName());
            properties.put("device_id", DeviceInfo.getDeviceId());
            properties.put("device_name", DeviceInfo.getBluetoothName());
            properties.put("type", DeviceInfo.getDeviceType());
            properties.put("user", DeviceInfo.getHashedUserName());
            // Weight and priority are both 0; the TXT properties carry the model, the ids, the
            // name, the type and the hashed user.
            ServiceInfo info = ServiceInfo.create("_rp-media",
                    DeviceInfo.getBluetoothName(), MediaServer.obtainInstance().getPort(), 0, 0, properties);
            try {
                jmDns.registerService(info);
            } catch (java.io.IOException e) {
                AppLog.warning("RP-MediaServer", "Registering the media server with bonjour failed", e);
                // On failure nothing is registered and the success log is skipped.
                return;
            }
            if (AppLog.isLoggable("RP-MediaServer", Log.INFO))
                AppLog.info("RP-MediaServer", "Media Server has registered to bonjour. " +
                        "Device name: " + DeviceInfo.getBluetoothName() + " Port: " +
                        MediaServer.obtainInstance().getPort() + " User: " + DeviceInfo.getHashedUserName());
        }
    }


    @Override
    public synchronized void refresh() {
        if (AppConfig.debugModeDev)
            AppLog.debug("RP-DevicesManagement", "RP-DevicesManagement RP_Zeroconf stop() ++");
        // Without an executor, or when discovery is not running, there is nothing to stop, so the
        // call does nothing.
        if (discovering2 && executor != null){
            executor.submit(new StopDiscoveryTask(this));
        }
    }

    @Override
    public void close() {
        // Closing only queues the same stop task as refresh; that task shuts down the executor,
        // not this method.
        refresh();
    }

    @Override
    public synchronized void resumeDeviceDiscovery() {
        if(AppConfig.debugModeDev)
            AppLog.debug("RP-DevicesManagement","RP-DevicesManagement resumeDeviceDiscovery ++");
        // The server restart happens before start queues discovery, so the start task advertises
        // after the restart.
        if (isOnLocalNetwork() && isAppActive()){
            if(AppConfig.debugModeDev)
                AppLog.debug("RP-DevicesManagement","RP-DevicesManagement resumeDeviceDiscovery resuming conditions are met");
            // Only a signed-in user gets the server restarted, which matches the sign-in condition
            // that advertiseMediaServer checks.
            if (LibraryUtils.isCloudSignedIn())
                    MediaServer.obtainInstance().restartServer();
            start();
        }
        if(AppConfig.debugModeDev)
            AppLog.debug("RP-DevicesManagement","RP-DevicesManagement resumeDeviceDiscovery --");
    }

    @Override
    public synchronized void release() {
        if(AppConfig.debugModeDev)
            AppLog.debug("RP-DevicesManagement","RP-DevicesManagement pauseDeviceDiscovery ++");
        // Pausing works the same as refresh: a stop task is queued only while discovery is
        // running.
        refresh();
        if(AppConfig.debugModeDev)
            AppLog.debug("RP-DevicesManagement","RP-DevicesManagement pauseDeviceDiscovery --");
    }

    @Override
    public synchronized void onSharingOn() {
        // Registers only if a JmDNS instance exists, so turning sharing on before discovery starts
        // advertises nothing until the start task calls advertiseMediaServer.
        advertiseMediaServer();
    }

    @Override
    public synchronized void onSharingOff() {
        if(jmDns!=null) {
            // Removes every service registered through this JmDNS instance; advertiseMediaServer
            // is the only place in this class that registers one.
            jmDns.unregisterAllServices();
            if (AppLog.isLoggable("RP-MediaServer", Log.INFO))
                AppLog.info("RP-MediaServer", "Media Server has deregistered from bonjour.");
        }
    }
}
