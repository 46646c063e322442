/*
 * Wraps a com.google.cast CastDevice behind CastDevice2, passing name, id and address straight
 * through. The getters need a non-null wrapped device. Equality and hash are based on the device
 * id.
 */
package unnamed;

import com.google.cast.CastDevice;

import java.net.InetAddress;

/**
 * Abstraction of a com.google.cast device
 */
public class CastDeviceV1 implements CastDevice2 {

    private CastDevice castDevice;

    public CastDeviceV1(CastDevice device) {
        this.castDevice = device;
    }

    @Override
    public String getName() {
        return castDevice.getFriendlyName();
    }

    @Override
    public String getId() {
        return castDevice.getDeviceId();
    }

    @Override
    public InetAddress getAddress() {
        return castDevice.getIpAddress();
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    @Override
    public boolean equals(Object o) {
        // Equal when both wrap null, or when both wrap a device and the device ids are equal.
        // Identity short-circuits the comparison.
        return (o instanceof CastDeviceV1 && (o==this || (castDevice==null ? ((CastDeviceV1)o).castDevice==null
                : ((CastDeviceV1)o).castDevice!=null && ((CastDeviceV1)o).getId().equals(this.getId()))));
    }

    @Override
    public int hashCode() {
        // Returns zero when no device is wrapped, which matches equals treating all null-wrapping
        // instances as equal.
        return castDevice!=null ? this.getId().hashCode() : 0;
    }


}
