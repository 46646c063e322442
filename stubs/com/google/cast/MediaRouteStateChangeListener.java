// Stand-in for the old Cast SDK's com.google.cast.MediaRouteStateChangeListener.
package com.google.cast;

public interface MediaRouteStateChangeListener {
    void onVolumeChanged(double volume);
}
