/*
 * Runs on the discovery executor to take down multicast DNS discovery. It removes the listener
 * from each service type, closes JmDNS and the executor through releaseResources, and releases the
 * multicast lock that the start task took.
 */
package unnamed;

import android.os.Build;

class StopDiscoveryTask implements Runnable {
    final BonjourDiscovery manager;

    StopDiscoveryTask(BonjourDiscovery manager){
        this.manager = manager;
    }

    @Override
    public void run() {
                try{
                        // With no JmDNS instance, listener removal and releaseResources are
                        // skipped, but the lock is still released.
                        if(manager.jmDns!=null) {
                                if(manager.listener!=null) {
                                        for(int i = 0; i < BonjourDiscovery.serviceTypes.length; ++i) {
                                                manager.jmDns.removeServiceListener(BonjourDiscovery.serviceTypes[i], manager.listener);
                                        }
                                        manager.listener = null;
                                }
                                // This also shuts down the executor running this task, so the next
                                // start creates a new one.
                                manager.releaseResources();
                        }
                        // Uses the same model check as the start task, which took no lock on that
                        // model.
                        if(!Build.MODEL.equalsIgnoreCase("HTC One X")){
                                if(manager.multicastLock != null){
                                        if(manager.multicastLock.isHeld()){
                                                manager.multicastLock.release();
                                                // The reference is dropped only after the lock is
                                                // released; an unheld lock stays referenced.
                                                manager.multicastLock = null;
                                        }
                                }
                        }
                }catch (Exception e){
                        AppLog.debug("RP-DevicesManagement", " RP_Zeroconf stop() Exception EEEEE");
                }
                // Cleared even when a step threw, so a later start can proceed.
                manager.discovering2=false;
                if(AppConfig.debugModeDev)
                        AppLog.debug("RP-DevicesManagement","RP-DevicesManagement RP_Zeroconf stop() --");
   }
}
