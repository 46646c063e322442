// Stand-in for the old Cast SDK's com.google.cast.MediaRouteAdapter: told when the device behind a
// selected route is known, and asked to change the volume.
package com.google.cast;

public interface MediaRouteAdapter {
    void onDeviceAvailable(CastDevice device, String routeId, MediaRouteStateChangeListener listener);

    void onSetVolume(double volume);

    void onUpdateVolume(double delta);
}
