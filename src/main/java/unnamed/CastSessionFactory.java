package unnamed;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.cast.CastDevice;

/**
 * Singleton that wraps old-API and Play Services cast devices in the common CastDevice2 type, and
 * unwraps them again.
 */
public class CastSessionFactory {
    private static CastSessionFactory instance = new CastSessionFactory();

    public final static CastSessionFactory getInstance() {
        return instance;
    }

    /**
     * Only a CastDeviceV2 can build options. Any other CastDevice2 throws IllegalStateException.
     */
    public Cast.CastOptions.Builder createCastOptionsBuilder(CastDevice2 device, Cast.Listener listener) {
        if (device instanceof CastDeviceV2) {
            return Cast.CastOptions.builder(((CastDeviceV2) device).getCastDevice(), listener);
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Unwraps the old API device.
     *
     * @param castDevice a CastDevice2 object
     * @return the wrapped old API device object.
     */
    public CastDevice getCastDevice(CastDevice2 castDevice) {
        // Only a CastDeviceV1 holds an old-API device. Any other type throws
        // IllegalStateException.
        if (castDevice instanceof CastDeviceV1) {
            return ((CastDeviceV1) castDevice).getCastDevice();
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Creates device class by analyzing data from {@link android.support.v7.media.MediaRouter.RouteInfo}
     */
    public CastDevice2 fromRouteInfo(MediaRouter.RouteInfo routeInfo) {
        // When getPlayServicesMode() returns 1, route info cannot become a device and this throws.
        // Otherwise the device is read from the route's extras bundle.
        if (AppConfig.getPlayServicesMode() == 1) {
            throw new IllegalStateException();
        } else {
            return fromCastDevice(com.google.android.gms.cast.CastDevice.getFromBundle(routeInfo.getExtras()));
        }
    }

    /**
     * Creates CastDeviceV2 (new API).
     *
     * @param castDevice PlayServices device object
     * @return the parameter wrapped in a CastDevice2 object.
     */
    public CastDevice2 fromCastDevice(com.google.android.gms.cast.CastDevice castDevice) {
        return new CastDeviceV2(castDevice);
    }

    /**
     * Creates CastDeviceV1 (old API)
     *
     * @param castDevice old api device instance
     * @return the parameter wrapped in a CastDevice2 object
     */
    public CastDevice2 fromCastDevice(CastDevice castDevice) {
        return new CastDeviceV1(castDevice);
    }
}
