/*
 * Runs device provisioning with the given error callback on whatever thread executes this task.
 */
package unnamed;

class DeviceActionTask implements Runnable {
	
	final CloudDevice device; 
	final DeviceErrorCallback action;

    DeviceActionTask( CloudDevice cloudDevice, DeviceErrorCallback callback )
    {
        device = cloudDevice; action = callback; 
    }

	@Override
	public void run() 
	{
        device.provisionDevice( action );
	}
}
