/*
 * Abstract base for a device discovery source: subclasses report raw discovery maps and found
 * devices through onDataReceived and onDeviceFound, which forward them to the registered
 * DiscoveryCallback. Registering and forwarding share one lock, so swapping the callback never
 * races a delivery, and events are dropped while no callback is set. The lifecycle methods and
 * createDevice do nothing here.
 */
package unnamed;

import android.content.Context;

import java.io.Closeable;
import java.util.HashMap;

public abstract class DeviceBase implements Closeable {
    private final Object lock = new Object();
    private DiscoveryCallback callback;
    private DeviceEventListener extraCallback;
    private Context context;

    public DeviceBase(Context context) {
        this.context = context;
    }

    public void start() {
    }

    public void refresh() {
    }

    protected void onDataReceived(HashMap<String, String> info) {
        // The callback runs with the lock held, so a setCallback call from another thread waits
        // until it returns. The int from onDiscoveryData is not used.
        synchronized (this.lock) {
            if (this.callback != null) {
                this.callback.onDiscoveryData(this, info);
            }
        }
    }

    protected void onDeviceFound(MediaDevice device) {
        synchronized (this.lock) {
            if (this.callback != null) {
                this.callback.onDeviceFound(this, device);
            }
        }
    }

    public final Context getContext() {
        return this.context;
    }

    @Override
    public void close() {
    }

    public void resumeDeviceDiscovery() {
    }

    public final void setCallback(DiscoveryCallback callback) {
        synchronized (this.lock) {
            this.callback = callback;
        }
    }

    public final void setCallbacks(DiscoveryCallback callback, DeviceEventListener deviceListener) {
        synchronized (this.lock) {
            this.callback = callback;
            this.extraCallback = deviceListener;
        }
    }

    public MediaDevice createDevice(HashMap<String, String> info) {
        return null;
    }

    public void release() {
    }
}
