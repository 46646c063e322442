package unnamed;

/**
 * Receives mdns callbacks for the types listed in BonjourDiscovery.serviceTypes.
 */
class ZeroconfListener implements ServiceEventListener {
    final StartDiscoveryTask task;

    ZeroconfListener(StartDiscoveryTask task) {
        this.task = task;
    }

    @Override
    public void onServiceResolved(ServiceEvent ev) {
        DNSEntry resolved = ev.getResolver().getServiceInfo(ev.getType(), ev.getName(), true);
        // ignore services announced from this device's own address
        for (int i = 0; resolved.getAddresses() != null && i <  resolved.getAddresses().length; ++i) {
            String address = resolved.getAddresses()[i];
            // The service is dropped when the Wi-Fi address is unknown or when any announced
            // address equals it.
            if (DeviceInfo.getWifiIpAddress() == null ||
                    DeviceInfo.getWifiIpAddress().equals(address))  return;
        }
        int port = resolved.getPort();
        for (int i = 0; resolved.getAddresses() != null && i <  resolved.getAddresses().length; ++i) {
            task.manager.discoveredAddresses.add(resolved.getAddresses()[i] + ":" + port);
        }

        // servicePath and serverType are shared manager fields. They are overwritten for each
        // resolved service just before pingDevice reads them. Only the last branch uses "/webapi".
        if(resolved.getProperty ("type") != null && resolved.getProperty ("type").equals("mobile")){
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
        // The device name is the service name with that fixed prefix removed.
        if(resolved.getName().contains("RealPlayer on ") ){
            deviceName = (resolved.getName().replace("RealPlayer on ",""));
        }
        else {
            deviceName = resolved.getName();
        }


        task.manager.pingDevice(deviceName, resolved.getHostName(), task.manager.servicePath, resolved.getHostAddress(), Integer.toString(resolved.getPort()), task.manager.serverType);
        task.manager.discoveredServices.add(resolved);
    }

    @Override
    public void onServiceRemoved(ServiceEvent ev) {
        if(AppConfig.debugModeDev)
            AppLog.debug("RP-DevicesManagement","RP-DevicesManagement Service removed: " + ev.getName());
    }

    @Override
    public void onServiceAdded(ServiceEvent event) {

        if(AppConfig.debugModeDev)
            AppLog.debug("RP-DevicesManagement","RP-DevicesManagement RP_Zeroconf setUp() serviceAdded\n");
        // The resolved result arrives later through onServiceResolved.
        task.manager.jmDns.requestServiceInfo(event.getType(), event.getName(), true);
    }
}
