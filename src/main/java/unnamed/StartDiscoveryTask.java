/*
 * Runs on the discovery executor to bring up multicast DNS discovery for a BonjourDiscovery. It
 * takes a multicast lock, creates JmDNS on the local address, advertises the media server, and
 * adds a ZeroconfListener for each service type.
 */
package unnamed;

import javax.jmdns.JmDNS;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

class StartDiscoveryTask implements Runnable {
    final BonjourDiscovery manager;

    StartDiscoveryTask(BonjourDiscovery manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
                // Skips setup when discovery already runs or the user is not signed in to the
                // cloud.
                if (manager.discovering2 || (LibraryUtils.isCloudSignedIn()==false))
                        return;
                // Set before setup so that a second queued start returns early.
                manager.discovering2=true;

                if(AppConfig.debugModeDev)
                        AppLog.debug("RP-DevicesManagement","RP-DevicesManagement RP_Zeroconf setUp() ++");

                try {
                        // One device model is excluded, so no lock is taken on it.
                        if(!Build.MODEL.equalsIgnoreCase("HTC One X")){
                                WifiManager wifi = (WifiManager) manager.context.getSystemService(Context.WIFI_SERVICE);
                                manager.multicastLock = wifi.createMulticastLock("mylockthereturn");
                                // The lock is reference counted, so each acquire needs its own
                                // release, which the stop task performs.
                                manager.multicastLock.setReferenceCounted(true);
                                manager.multicastLock.acquire();
                        }
                        manager.jmDns = JmDNS.create(DeviceInfo.getLocalInetAddress());
                        // Advertised right after the instance exists, before any listener is
                        // added.
                        manager.advertiseMediaServer();
                        for (int i = 0; i < BonjourDiscovery.serviceTypes.length; ++i) {
                                manager.jmDns.addServiceListener(BonjourDiscovery.serviceTypes[i], manager.listener = new ZeroconfListener(this));
                        }
                } catch (Exception e) {
                        AppLog.warning("RP-DevicesManagement","Starting of device discovery failed", e);
                        // Closes JmDNS, clears the flag and shuts down the executor, so the next
                        // start gets a fresh executor.
                        manager.releaseResources();
                }
   }
}
