package com.altarel.IMP.activity.photocollageeditor;

import java.util.ArrayList;
import java.util.List;

/**
 * The overlays of a collage, bottom first: later overlays are drawn on top.
 */
public final class OverlayProvider {
    private final List<PhotoCollageOverlay> overlays;

    public OverlayProvider(List<PhotoCollageOverlay> overlays) {
        this.overlays = new ArrayList<PhotoCollageOverlay>(overlays);
    }

    public List<PhotoCollageOverlay> getOverlays() {
        return overlays;
    }
}
