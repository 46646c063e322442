package com.altarel.IMP.realtimes.gles;

import android.view.Surface;

/**
 * EGL window surface.
 */
public class EglWindowSurface extends EglSurfaceBase{
    private Surface surface;
    private boolean releaseSurface;

    /**
     * Associates an EGL surface with the native window surface.
     * <p>
     * Set releaseSurface to true if you want the Surface to be released when releaseResources() is
     * called.
     */
    public EglWindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface, boolean msaa) {
        super(eglCore);
        // Creates the EGL window surface first; the fields are stored only after it.
        createWindowSurface(surface, msaa);
        this.surface = surface;
        this.releaseSurface = releaseSurface;
    }

    /**
     * Releases any resources associated with the EGL surface (and, if configured to do so,
     * with the Surface as well).
     */
    public void releaseResources() {
        // The EGL surface is released before the Surface it wraps. surface is nulled, so a
        // repeated call leaves the Surface alone.
        releaseEglSurface();
        if (surface != null) {
            if (releaseSurface) {
                surface.release();
            }
            surface = null;
        }
    }
}
