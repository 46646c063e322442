/*
 * Receives multicast DNS events for the manager of a StartDiscoveryTask. serviceAdded asks JmDNS
 * to resolve each new service. serviceResolved drops services from this device's own address,
 * records the addresses of the others, picks a path and server type, and has the manager ping the
 * device.
 */
package unnamed;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

class ZeroconfListener implements ServiceListener {
    final StartDiscoveryTask task;

    ZeroconfListener(StartDiscoveryTask task) {
        this.task = task;
    }

    @Override
    public void serviceResolved(ServiceEvent ev) {
        // the event carries the resolved service: asking the DNS for it again (persistent) set off
        // another resolution, and so another call here, without end
        ServiceInfo resolved = ev.getInfo();
        // ignore services announced from this device's own address
        for (int i = 0; resolved.getHostAddresses() != null && i <  resolved.getHostAddresses().length; ++i) {
            String address = resolved.getHostAddresses()[i];
            // An unknown own Wi-Fi address also ends the call, so nothing is recorded until this
            // device has one; a service with no addresses passes this check.
            if (DeviceInfo.getWifiIpAddress() == null ||
                    DeviceInfo.getWifiIpAddress().equals(address))  return;
        }
        int port = resolved.getPort();
        for (int i = 0; resolved.getHostAddresses() != null && i <  resolved.getHostAddresses().length; ++i) {
            // Adds one "address:port" string per host address, all with the same port.
            task.manager.discoveredAddresses.add(resolved.getHostAddresses()[i] + ":" + port);
        }

        // A "mobile" type property gives type 16 and an empty path; either of two name prefixes
        // gives type 32 and an empty path; every other service gets type 4 and "/webapi".
        if(resolved.getPropertyString("type") != null && resolved.getPropertyString("type").equals("mobile")){
            task.manager.servicePath = "";
            task.manager. serverType = 16;
        }else if(resolved.getName() != null && (resolved.getName().startsWith("SanDisk Flash") || resolved.getName().startsWith("Scotti Web Server"))){
            task.manager.servicePath = "";
            task.manager.serverType = 32;
        }else{
            task.manager.servicePath = "/webapi";
            task.manager.serverType = 4;
        }
        String deviceName;
        // A fixed prefix is removed from the service name to get the device name.
        if(resolved.getName().contains("RealPlayer on ") ){
            deviceName = (resolved.getName().replace("RealPlayer on ",""));
        }
        else {
            deviceName = resolved.getName();
        }


        // The device is pinged at the announced address and port, as CloudDeviceManager pings one.
        task.manager.pingDevice(deviceName, "http://" + resolved.getHostAddress() + ":" + port, task.manager.servicePath, resolved.getHostAddress(), Integer.toString(resolved.getPort()), task.manager.serverType);
        // Added after the ping, so the list holds every resolved service that passed the address
        // check.
        task.manager.discoveredServices.add(resolved);
    }

    @Override
    public void serviceRemoved(ServiceEvent ev) {
        // Removal is only logged; the recorded addresses and services stay.
        if(AppConfig.debugModeDev)
            AppLog.debug("RP-DevicesManagement","RP-DevicesManagement Service removed: " + ev.getName());
    }

    @Override
    public void serviceAdded(ServiceEvent event) {

        if(AppConfig.debugModeDev)
            AppLog.debug("RP-DevicesManagement","RP-DevicesManagement RP_Zeroconf setUp() serviceAdded\n");
        // The true flag makes the request persistent; the answer arrives through serviceResolved.
        task.manager.jmDns.requestServiceInfo(event.getType(), event.getName(), true);
    }
}
