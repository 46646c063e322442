/*
 * Each run performs one discovery pass by calling discoverDevices on the owning instance, on the
 * executor thread.
 */
package unnamed;

class DiscoveryTask implements Runnable 
{
	final DeviceDiscovery discovery;
	
	DiscoveryTask(DeviceDiscovery discovery) 
	{
		this.discovery = discovery;
	}

	@Override
    public void run() 
    {
    	discovery.discoverDevices();
	}
	
	
}
