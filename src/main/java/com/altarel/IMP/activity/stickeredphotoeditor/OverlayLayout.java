/*
 * Holds a stickered photo's overlays in draw order. Adding, removing and membership checks all
 * work on one owned list.
 */
package com.altarel.IMP.activity.stickeredphotoeditor;

import java.util.ArrayList;
import java.util.List;

/**
 * The overlays of a stickered photo, bottom first: later overlays are drawn on top.
 */
public final class OverlayLayout {
    private final List<StickeredPhotoOverlay> overlays;

    public OverlayLayout() {
        overlays = new ArrayList<StickeredPhotoOverlay>();
    }

    public OverlayLayout(List<StickeredPhotoOverlay> overlays) {
        // Copies the given list, so later changes to the caller's list do not reach the layout;
        // null gives an empty layout.
        this.overlays = new ArrayList<StickeredPhotoOverlay>(overlays != null ? overlays : new ArrayList<StickeredPhotoOverlay>());
    }

    public List<StickeredPhotoOverlay> getOverlays() {
        // Returns the live list itself, so callers that change it change the layout.
        return overlays;
    }

    public void add(StickeredPhotoOverlay overlay) {
        overlays.add(overlay);
    }

    public boolean remove(StickeredPhotoOverlay overlay) {
        return overlays.remove(overlay);
    }

    public boolean contains(StickeredPhotoOverlay overlay) {
        return overlays.contains(overlay);
    }
}
