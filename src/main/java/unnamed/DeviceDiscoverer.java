package unnamed;

import android.content.Context;

/**
 * A discovery source that DeviceManager starts and refreshes. startDiscovery runs start of the
 * subclass; addDevice hands a found device to the callback.
 */
public abstract class DeviceDiscoverer extends DeviceBase {

    public DeviceDiscoverer(Context context) {
        super(context);
    }

    public void startDiscovery() {
        start();
    }

    protected void addDevice(MediaDevice device) {
        onDeviceFound(device);
    }
}
