package unnamed;

/**
 * Runs device provisioning on the executing thread and passes the error callback through
 * unchanged.
 */
class DeviceActionTask implements Runnable {
	
	final CloudDevice device; 
	final DeviceErrorCallback action;

    DeviceActionTask( CloudDevice paramCloudDevice, DeviceErrorCallback paramDeviceErrorCallback )
    {
        device = paramCloudDevice; action = paramDeviceErrorCallback; 
    }

	@Override
	public void run() 
	{
        device.provisionDevice( action );
	}
}
