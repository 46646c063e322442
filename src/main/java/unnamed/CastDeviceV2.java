/*
 * Wraps a Google Play services CastDevice behind CastDevice2. Each getter returns null instead of
 * failing when no device is wrapped, and equality compares the ids those getters return.
 */
package unnamed;

import com.google.android.gms.cast.CastDevice;

import java.net.InetAddress;

/**
 * Abstraction of google play services cast device
 */
public class CastDeviceV2 implements CastDevice2 {

    private CastDevice castDevice;

    public CastDeviceV2(CastDevice device) {
        this.castDevice = device;
    }

    @Override
    public String getName() {
        return castDevice != null ? castDevice.getFriendlyName() : null;
    }

    @Override
    public String getId() {
        return castDevice != null ? castDevice.getDeviceId() : null;
    }

    @Override
    public InetAddress getAddress() {
        return castDevice != null ? castDevice.getIpAddress() : null;
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    @Override
    public boolean equals(Object o) {
        // Compares through getId, so a null device and a device whose id is null both count as a
        // null id and are equal to each other.
        return (o instanceof CastDeviceV2 && (o==this || (((CastDeviceV2)o).getId() == null ? this.getId() == null : ((CastDeviceV2)o).getId().equals(this.getId()))));
    }

    @Override
    public int hashCode() {
        return castDevice!=null ? this.getId().hashCode() : 0;
    }

}
