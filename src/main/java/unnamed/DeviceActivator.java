/*
 * When started, marks one given device as enabled and reports it as found, without doing any
 * search.
 */
package unnamed;

import android.content.Context;

public class DeviceActivator extends DeviceDiscoverer
{
	private MediaDevice device;
	
	public DeviceActivator(Context context, MediaDevice device)
	{
		super(context);
		this.device = device;
	}
	
	@Override
	public void start()
	{
		if (device != null) device.setAttribute(Boolean.TRUE, "dev.prop.enabled");
		addDevice(device);
	}
}
