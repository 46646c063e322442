/*
 * Draws the composition timeline's current frame with OpenGL ES onto an EGL surface: either an
 * offscreen encoder surface paced by a RenderLoop, or an on-screen window surface whose layout is
 * reported to a ViewportListener. Two slots, front and back, each have their own SurfaceTexture,
 * texture id, overlay texture, PhotoAnimation and cached Viewport. setFrameParams feeds
 * renderFrame, which picks the slot drawn first and blends the two through drawSection. Viewports
 * are recomputed by layoutViewport only after resize, a scaling toggle, an auto-scale change or a
 * new section invalidates them. GL work runs under CompositionEngine.renderLock after the surface
 * is made current, and setTextureSource must run before createTextures because it supplies the
 * texture ids.
 */
package com.altarel.IMP.realtimes.gles;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Build;

import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.compositor.BlankVisualSection;
import com.altarel.IMP.realtimes.compositor.CompositedFrame;
import com.altarel.IMP.realtimes.compositor.CompositionTrack;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.engine.CompositionEngine;
import com.altarel.IMP.realtimes.engine.CompositionThread;
import com.altarel.IMP.realtimes.engine.PhotoAnimation;
import com.altarel.IMP.realtimes.engine.PhotoExtractor;
import com.altarel.IMP.realtimes.engine.PhotoExtractor.Scaling;
import com.altarel.IMP.realtimes.engine.RenderLoop;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.Logger;

public class EglVisualSurface {

    private static final String TAG = "RP-RT-Engine";

    /**
     * Auto-zoom target applied to portrait canvases during the window set by setAutoScaling;
     * updateAutoScale turns the chosen mode into autoScaleFactor.
     */
    public enum AutoScaling {
        aspectFillScreen,
        aspectFill43Box,
        none;

        /**
         * Maps stored ids to modes: 1 is the 4:3 box, 2 is fill screen, and 0 or any unknown id
         * falls back to none, so bad input never throws.
         */
        public static AutoScaling fromId(int id) {
            switch (id) {
                case 1:
                    return aspectFill43Box;
                case 2:
                    return aspectFillScreen;
                case 0:
                default:
                    return none;
            }
        }

        /**
         * Inverse of fromId, so fromId(mode.getId()) returns the same mode for all three values.
         */
        public int getId() {
            switch (this) {
                case aspectFill43Box:
                    return 1;
                case aspectFillScreen:
                    return 2;
                case none:
                default:
                    return 0;
            }
        }
    }

    private CompositionTrack timeline;

    private EglSurfaceBase surface;

    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Package-visible canvas size in pixels; set at construction and replaced on every resize.
     */
    int viewWidth;
    int viewHeight;
    /**
     * Largest GL viewport the driver allows; -1 until queryViewport runs inside renderFrame with a
     * current context.
     */
    private int viewportWidth = -1;
    private int viewportHeight = -1;
    private float userZoom = 1.0f;

    private CompositedFrame currentFrame;

    private TextureSource textureSource;
    private SurfaceTexture frontTexture;
    private SurfaceTexture backTexture;
    private int frontTextureId;
    private int backTextureId;

    private PhotoAnimation frontAnimation;
    private PhotoAnimation backAnimation;
    private Scaling scalingMode = Scaling.aspectFit;
    private AutoScaling autoScaling = AutoScaling.none;
    /**
     * Ratio of the auto-scaling scale to the plain aspect-fit scale; 1 when autoScaling is none.
     */
    private float autoScaleFactor = 1f;
    /**
     * Auto-zoom multiplier for the current position, between 1 and autoScaleFactor; set by
     * getScaleForAutoScaling and folded into each viewport's zoom.
     */
    private float currentScale = 1f;

    /**
     * Timeline positions bounding the zoom-in and zoom-out ramps, each one second long and centred
     * on the times given to setAutoScaling.
     */
    private long zoomInStart;
    private long zoomInEnd;
    private long zoomOutStart;
    private long zoomOutEnd;

    private Viewport frontViewport = new Viewport();
    private Viewport backViewport = new Viewport();

    /**
     * Position at which currentFrame must be looked up again; -1 forces a lookup on the next
     * render.
     */
    private long nextUpdateTime;

    private long frontFrameCount;
    private long backFrameCount;

    private boolean offscreen;

    /**
     * Scale that fits or fills the animation size into the canvas under scalingMode; recomputed
     * whenever the mode or the canvas size changes.
     */
    private float fitScale;
    /**
     * Set when the user toggles scaling in portrait while auto scaling is on; it turns off the
     * auto-zoom until the next resize.
     */
    private boolean autoScalingSuppressed;
    /**
     * Remembers that resize turned aspectFill into aspectFit on rotation to portrait, so that
     * rotating back can restore aspectFill.
     */
    private boolean aspectOverride;

    private int frontOverlayTexture;
    private int backOverlayTexture;
    private int watermarkTexture = -1;

    private CompositionThread.FrameParams frameParams;

    private RenderLoop renderLoop;
    private ViewportListener listener;
    private Viewport fullViewport;

    /**
     * Cached placement of one slot: the section it was computed for, the GL viewport rectangle,
     * and the source scale and offset factors passed to the draw calls.
     */
    public class Viewport {
        public VisualTrackSection section;

        public int viewportX;
        public int viewportY;
        public int viewportWidth;
        public int viewportHeight;
        /**
         * Mirrors x, y, width and height as an array, the form the TextureSource draw calls take.
         */
        public int[] viewportRect = new int[]{0,0,0,0};

        public boolean valid = false;

        public float sourceScaleX;
        public float sourceScaleY;
        public float sourceOffsetX;
        public float sourceOffsetY;

        public void invalidate() {
            valid = false;
        }

        /**
         * Stores a complete layout and marks it valid, so drawSection reuses it until invalidate
         * is called.
         */
        public void update(VisualTrackSection section, int viewX, int viewY, int viewWidth, int viewHeight,
                                    float scaleX, float scaleY, float offsetX, float offsetY) {
            this.section = section;
            this.viewportX = viewX;
            this.viewportY = viewY;
            this.viewportWidth = viewWidth;
            this.viewportHeight = viewHeight;
            this.sourceScaleX = scaleX;
            this.sourceScaleY = scaleY;
            this.sourceOffsetX = offsetX;
            this.sourceOffsetY = offsetY;
            this.viewportRect[0] = viewX;
            this.viewportRect[1] = viewY;
            this.viewportRect[2] = viewWidth;
            this.viewportRect[3] = viewHeight;
            this.valid = true;
        }
    }


    /**
     * Offscreen variant for encoder output: renderFrame calls renderLoop.prepareFrame, stamps
     * presentation times and may draw a watermark; there is no listener.
     */
    public EglVisualSurface(EglWindowSurface surface, RenderLoop renderLoop, int viewWidth, int viewHeight,
                            CompositionTrack timeline, HelixVideoTranscoder.Profile profile) {
        this.surface = surface;
        this.renderLoop = renderLoop;
        this.offscreen = true;
        this.listener = null;
        initialize(viewWidth, viewHeight, timeline, profile);
    }

    /**
     * On-screen variant: renderLoop stays null, which is allowed because every use of it is
     * guarded by offscreen, and viewport changes go to the listener.
     */
    public EglVisualSurface(EglWindowSurface surface, int viewWidth, int viewHeight,
                            CompositionTrack timeline, HelixVideoTranscoder.Profile profile,
                            ViewportListener listener) {
        this.surface = surface;
        this.offscreen = false;
        this.listener = listener;
        initialize(viewWidth, viewHeight, timeline, profile);
    }

    /**
     * The profile's resized width and height fix the size of both animations, and that size is the
     * source for every fit, fill and auto-scale computation below.
     */
    private void initialize(int viewWidth, int viewHeight, CompositionTrack timeline, HelixVideoTranscoder.Profile profile) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.timeline = timeline;

        currentFrame = timeline.getFrameAt(0);
        // Caches the frame at position 0 until the first track boundary, so renderFrame only
        // queries the timeline again when a boundary is crossed.
        nextUpdateTime = timeline.getNextBoundary(0);
        frontAnimation = new PhotoAnimation(profile.getResizedWidth(), profile.getResizedHeight());
        backAnimation = new PhotoAnimation(profile.getResizedWidth(), profile.getResizedHeight());
        fitScale = PhotoExtractor.computeScale(scalingMode, frontAnimation.getWidth(), frontAnimation.getHeight(), viewWidth, viewHeight);

        autoScalingSuppressed = false;
        aspectOverride = false;
        updateAutoScale();

        GLES20.glEnable(GLES20.GL_BLEND);
        // Premultiplied-alpha blending (source weighted by one, destination by one minus source
        // alpha), so the second section in a transition composites over the first.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * The full-canvas viewport is built once and reused; it is not rebuilt on resize, so it keeps
     * the size current at the first watermark draw.
     */
    private void drawWatermark() {
        if (fullViewport == null) {
            fullViewport = new Viewport();
            fullViewport.update(null, 0, 0, viewWidth, viewHeight, 1f, 1f, 1f, 1f);
        }

        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        textureSource.drawTexture(watermarkTexture, fullViewport.viewportRect, 0, 0, viewWidth, viewHeight, true, 1f, 1, 0, 1f, 1f, true);
    }

    private void queryViewport() {
        // Query the maximum OpenGL viewport size, falling back to 2048x2048 if it cannot be determined
        int[] viewport = new int[] {-1,-1};
        // The driver fills both entries with the maximum width and height; if the query leaves
        // them at -1, the 2048 fallback below applies.
        GLES20.glGetIntegerv(GLES20.GL_MAX_VIEWPORT_DIMS, viewport, 0);
        viewportWidth = viewport[0];
        viewportHeight = viewport[1];
        Logger.debug(TAG, "VSFC: OpenGL Viewport dimensions: w=" + viewportWidth + " h=" + viewportHeight);

        if (viewportWidth < 0 || viewportHeight < 0) {
            Logger.error(TAG, "VSFC: Error determining OpenGL Viewport");
            viewportWidth = 2048;
            viewportHeight = 2048;
        }
    }

    /**
     * When both viewports are valid, the taller one wins and ties go to the back slot; with
     * neither valid nothing is sent and a warning is logged.
     */
    private void notifyViewport() {
        // Report the taller of the valid viewports to the listener
        if (listener == null) return;

        if (frontViewport.valid && backViewport.valid) {
            // Both are available
            if (frontViewport.viewportHeight > backViewport.viewportHeight) {
                listener.onViewportChanged(frontViewport);
            } else {
                listener.onViewportChanged(backViewport);
            }
        } else if (frontViewport.valid) {
            listener.onViewportChanged(frontViewport);
        } else if (backViewport.valid) {
            listener.onViewportChanged(backViewport);
        } else {
            Logger.error(TAG, "Warning! Viewport update failed!");
        }
    }

    /**
     * Example: if aspect-fit gives 0.5 and aspectFillScreen's fill gives 0.75, then
     * autoScaleFactor becomes 1.5, the largest zoom reached during the auto-zoom window.
     */
    private void updateAutoScale() {
        // Ratio between the scale required by the auto scaling mode and the plain aspect-fit scale
        float autoScale = PhotoExtractor.computeScale(PhotoExtractor.Scaling.aspectFit, frontAnimation.getWidth(), frontAnimation.getHeight(), viewWidth, viewHeight);
        float fillScale = autoScale;
        switch (autoScaling) {
            case aspectFill43Box:
                int h = frontAnimation.getHeight();
                // Builds a 4:3 box as tall as the animation; fitting that box into the canvas
                // gives the box scale, e.g. height 720 gives width 960.
                int w = (int)((4f / 3f) * h);
                fillScale = PhotoExtractor.computeScale(PhotoExtractor.Scaling.aspectFit, w, h, viewWidth, viewHeight);
                break;
            case aspectFillScreen:
                fillScale = PhotoExtractor.computeScale(PhotoExtractor.Scaling.aspectFill, frontAnimation.getWidth(), frontAnimation.getHeight(), viewWidth, viewHeight);
                break;
        }
        autoScaleFactor = fillScale / autoScale;
    }

    public void setBackOverlayTexture(int overlayTexture) {
        this.backOverlayTexture = overlayTexture;
    }

    public void setFrontOverlayTexture(int overlayTexture) {
        this.frontOverlayTexture = overlayTexture;
    }

    public void setWatermarkTexture(int watermarkTexture) { this.watermarkTexture = watermarkTexture; }

    /**
     * Wraps the GL texture ids obtained in setTextureSource; calling this earlier would wrap id 0
     * for both slots.
     */
    public void createTextures() {
        frontTexture = new SurfaceTexture(frontTextureId);
        backTexture = new SurfaceTexture(backTextureId);
    }

    /**
     * In portrait with auto scaling active, the first toggle only suppresses auto scaling and then
     * flips the mode; while auto scaling is active and unsuppressed, the mode is left alone but
     * fitScale and the viewports are still refreshed.
     */
    public Scaling toggleScalingMode() {
        //we neutralize automatic scaling when the canvas is in Portrait Mode
        if (autoScaling != AutoScaling.none && !autoScalingSuppressed && viewHeight > viewWidth) {
            Logger.info(TAG, "VSFC: Toggle Scaling Mode - suppresing autoScaling");
            autoScalingSuppressed = true;
        }

        if (autoScalingSuppressed || autoScaling == AutoScaling.none) {
            if (scalingMode == Scaling.aspectFill) {
                Logger.info(TAG, "VSFC: Toggle Scaling Mode - going to aspectFill");
                scalingMode = Scaling.aspectFit;
            } else if (scalingMode == Scaling.aspectFit) {
                Logger.info(TAG, "VSFC: Toggle Scaling Mode - going to aspectFit");
                scalingMode = Scaling.aspectFill;
            } else {
                Logger.error(TAG, "VSFC: Error toggling scaling mode - not sure what to do");
            }
        }

        fitScale = PhotoExtractor.computeScale(scalingMode, frontAnimation.getWidth(), frontAnimation.getHeight(), viewWidth, viewHeight);

        // Invalidate viewport
        frontViewport.invalidate();
        backViewport.invalidate();

        return scalingMode;
    }

    public SurfaceTexture getBackTexture() {
        return backTexture;
    }

    /**
     * -1 is below any position, so the next renderFrame re-reads the current frame and boundary
     * from the timeline.
     */
    public void invalidateFrame() {
        nextUpdateTime = -1;
    }

    /**
     * Also releases both SurfaceTextures and clears them to null, so createTextures must run again
     * before this object can render.
     */
    public void release() {
        // Release watermark texture
        if (watermarkTexture != -1) {
            Logger.debug(TAG, "Unloading watermark texture");
            PhotoExtractor.deleteTexture(watermarkTexture);
            watermarkTexture = -1;
        }
        frontTexture.release();
        backTexture.release();
        frontTexture = null;
        backTexture = null;
        Logger.debug(TAG, "EglVisualSurface released");
    }

    /**
     * Video slots latch the newest decoder frame into their texture; photos have no stream to
     * latch, so only the frame count advances.
     */
    private void updateTexture(boolean front, boolean isVideo) {
        if (isVideo) {
            if (front) {
                frontTexture.updateTexImage();
                frontFrameCount++;
            } else {
                backTexture.updateTexImage();
                backFrameCount++;
            }
        } else {
            if (front) {
                frontFrameCount++;
            } else {
                backFrameCount++;
            }
        }
    }

    /**
     * Every resize clears the toggle-time suppression of auto scaling and invalidates both
     * viewports, so the next draw lays them out for the new canvas. A square canvas meets neither
     * rotation rule below.
     */
    public Scaling resize(Scaling scaling, int viewWidth, int viewHeight, int offsetX, int offsetY, float userZoom) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;

        this.scalingMode = scaling;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.userZoom = userZoom;

        autoScalingSuppressed = false;

        //whenever canvas is rotated to Portrait mode, we adjust aspectFill
        //into aspectFit
        if (viewWidth < viewHeight && autoScaling != AutoScaling.none
                && (scalingMode == Scaling.aspectFill)) {

            Logger.debug(TAG, "VSFC: Reducing scaling to AspectFit since AutoScaling is on and device rotated to portrait");
            scalingMode = Scaling.aspectFit;
            aspectOverride = true;
        }
        // Restore to original level whenever device is rotated out of Portrait mode
        if (viewWidth > viewHeight && autoScaling != AutoScaling.none && aspectOverride) {
            Logger.debug(TAG, "VSFC: Scaling back to AspectFill since AutoScaling is on and device rotated to landscape");
            scalingMode = Scaling.aspectFill;
            aspectOverride = false;
        }

        // Uses the possibly overridden scalingMode; the returned mode tells the caller whether it
        // was changed by rotation.
        fitScale = PhotoExtractor.computeScale(scalingMode, frontAnimation.getWidth(), frontAnimation.getHeight(), this.viewWidth, this.viewHeight);
        updateAutoScale();

        // Invalidate viewport
        frontViewport.invalidate();
        backViewport.invalidate();

        return this.scalingMode;
    }


    public void setFilter(RealTimesFilter filter) {
        synchronized (CompositionEngine.renderLock) {
            // The filter is applied under the render lock with this surface's context current, so
            // GL calls inside setFilter do not run alongside a render.
            surface.makeCurrent(false);

            textureSource.setFilter(filter);
        }
    }

    public void setTransition(RealTimesTransition compositorTransition) {
        synchronized (CompositionEngine.renderLock) {
            surface.makeCurrent(false);
            textureSource.setTransition(compositorTransition);
        }
    }

    /**
     * Example: startTime 10000 and endTime 20000 give a zoom-in ramp from 9500 to 10500 and a
     * zoom-out ramp from 19500 to 20500.
     */
    public void setAutoScaling(AutoScaling autoScale, long startTime, long endTime) {
        autoScaling = autoScale;
        updateAutoScale();
        zoomInStart = startTime - 500;   //expand scale animation
        zoomInEnd = zoomInStart + 1000;   //500ms start and 500ms end
        zoomOutStart = endTime - 500;
        zoomOutEnd = zoomOutStart + 1000;
    }

    public void setTextureSource(TextureSource textureSource) {
        this.textureSource = textureSource;
        // Creates the two GL textures that createTextures wraps in SurfaceTextures.
        frontTextureId = textureSource.createTextureObject();
        backTextureId = textureSource.createTextureObject();
    }

    public SurfaceTexture getFrontTexture() {
        return frontTexture;
    }

    /**
     * Skips saving when no frame has been rendered yet, i.e. frameParams is missing or its
     * timestamp is 0.
     */
    public void saveFrame(Object obj) {
        // Save current frame to the given location.
        // This makes only sense if the object is a bitmap or a file name!
        String androidVersion = Build.VERSION.RELEASE;
        String device = Build.MODEL;
        if ("6.0".equals(androidVersion) & "Nexus 5".equals(device) || "5.1.1".equals(androidVersion) && "HWT31".equals(device)) {
            // Saving frames is skipped on these device and version combinations
            Logger.error(TAG, "Ignoring saveFrame request as it does not work on Nexus5/6.0");
        } else if (frameParams == null || frameParams.timestamp == 0) {
            // avoid waiting for a frame to be available before it was even created
            return;
        } else {
            // Save which surface we have been working on
            EglSurfaceBase originalSurface = surface;
            // Invalidating first makes the hires redraw lay out fresh viewports at the animation
            // size instead of reusing the screen layout.
            frontViewport.invalidate();
            backViewport.invalidate();

            // Create a new offscreen surface
            if (!offscreen) {
                // On screen, the frame is redrawn into a temporary offscreen surface the size of
                // the animation; offscreen instances save straight from their current surface.
                surface = new EglSurfaceBase(originalSurface.getEglCore());
                surface.createOffscreenSurface(frontAnimation.getWidth(), frontAnimation.getHeight());

                // Draw the requested frame
                redraw(true, true);
            }
            surface.makeCurrent(false);

            // Save the content
            try {
                surface.saveFrame(obj, 0, 0, frontAnimation.getWidth(), frontAnimation.getHeight());
            } catch (Throwable t) {
                Logger.error(TAG, "VSFC: Error saving thumbnail to file: " + ((obj instanceof String) ? obj : "bitmap"));
                t.printStackTrace();
            }

            // Release the temporary surface and restore the original one
            if (!offscreen) {
                // Only the temporary surface is released, and the window surface is put back
                // before the viewports are invalidated again.
                surface.releaseEglSurface();
                surface = originalSurface;
            }

            // Invalidate viewport to prevent next frame to be resized
            frontViewport.invalidate();
            backViewport.invalidate();
        }
    }

    /**
     * Outside hires mode, zoom combines the source-to-animation scale with the user zoom,
     * auto-zoom and fit scale; hires keeps the source at scale 1. Upscaling switches the first
     * step from fit to fill.
     */
    private Viewport layoutViewport(VisualTrackSection section, boolean front, boolean hires, boolean allowUpscaling, PhotoAnimation animation) {
        float sourceScale = PhotoExtractor.computeScale(allowUpscaling ? PhotoExtractor.Scaling.aspectFill : Scaling.aspectFit, section.getWidth(), section.getHeight(), animation.getWidth(), animation.getHeight());
        float zoom = hires ? 1f : sourceScale * (userZoom * currentScale * fitScale);
        int scaledSourceWidth = (int)(section.getWidth() * zoom);
        int scaledSourceHeight = (int)(section.getHeight() * zoom);

        int viewportWidth, viewportHeight;
        float sourceScaleX;
        float sourceScaleY;
        // A scaled size larger than the driver's maximum viewport is clamped, and the excess is
        // passed on as a source scale; e.g. 4096 against a maximum of 2048 gives viewport 2048 and
        // sourceScaleX 2.
        if (scaledSourceWidth > this.viewportWidth) {
            viewportWidth = this.viewportWidth;
            sourceScaleX = (float)scaledSourceWidth / (float)viewportWidth;
        } else {
            viewportWidth = scaledSourceWidth;
            sourceScaleX = 1f;
        }

        if (scaledSourceHeight > this.viewportHeight) {
            viewportHeight = this.viewportHeight;
            sourceScaleY = (float)scaledSourceHeight / (float)viewportHeight;
        } else {
            viewportHeight = scaledSourceHeight;
            sourceScaleY = 1f;
        }

        int x, y;
        if (!hires) {
            // Centres the viewport on the canvas and then shifts it by the pan offset; e.g. canvas
            // 1080, viewport 1000 and offsetX 0 give x = 40.
            x = offsetX + ((viewWidth - viewportWidth) / 2);
            y = offsetY + ((viewHeight - viewportHeight) / 2);
        } else {
            x = offsetX + ((animation.getWidth() - viewportWidth) / 2);
            y = offsetY + ((animation.getHeight() - viewportHeight) / 2);
        }

        // Canvas-to-viewport ratios that the photo animation uses to map its transform into this
        // viewport.
        float sourceOffsetX = (float)viewWidth / (float)viewportWidth;
        float sourceOffsetY = (float)viewHeight / (float)viewportHeight;

        if (front) {
            frontViewport.update(section, x, y, viewportWidth, viewportHeight, sourceScaleX, sourceScaleY, sourceOffsetX, sourceOffsetY);
            // The animation scale is reset whenever the layout changes, and the listener hears of
            // each new layout.
            frontAnimation.resetScale();
            notifyViewport();
            return frontViewport;
        } else {
            backViewport.update(section, x, y, viewportWidth, viewportHeight, sourceScaleX, sourceScaleY, sourceOffsetX, sourceOffsetY);
            backAnimation.resetScale();
            notifyViewport();
            return backViewport;
        }
    }

    /**
     * Draws one section into one slot. isLatest means the slot has a new frame to latch first;
     * correction is the frame's aspect ratio value, passed through to the draw calls.
     */
    private void drawSection(boolean front, boolean isLatest, boolean alpha, VisualTrackSection section, long sectionPosition, float opacity, boolean hires, int correction) {
        SurfaceTexture texture = front ? frontTexture : backTexture;
        int textureId = front ? frontTextureId : backTextureId;
        int overlayTextureId = front ? frontOverlayTexture : backOverlayTexture;
        PhotoAnimation animator = front ? frontAnimation : backAnimation;
        Viewport viewport = front ? frontViewport : backViewport;

        BlankVisualSection photo = null;
        boolean allowUpscaling = false;

        // If we haven't loaded this section to the texture yet, go ahead and do it
        if (isLatest) {
            // Latching happens before the photo and video checks, so a new decoder frame is
            // consumed even when the layout must be redone.
            updateTexture(front, section.isVideo());
        }

        // Just in case we didn't see a new frame yet (should not happen)
        if (!isLatest && section == null) {
            Logger.debug(TAG, "VSFC: Trying to draw unloaded TrackSection. Skipping.");
            return;
        } else if (section.isPhoto()) {
            photo = (BlankVisualSection)section;
            // A change of photo restarts that slot's animation and forces a new layout;
            // extractable photos may be upscaled to fill.
            if (!animator.isCurrentPhoto(photo)) {
                animator.startAnimation(photo);
                viewport.invalidate();
            }
            if (photo.isExtractable())
                allowUpscaling = true;
        } else {
            // Video viewports are tied to their section by identity, so a new section gets a new
            // layout.
            if (viewport.section != section) {
                viewport.invalidate();
            }
        }

        // Layout runs only when needed; resize, toggles, a zoom change and new sections all clear
        // the valid flag.
        if (!viewport.valid) {
            viewport = layoutViewport(section, front, hires, allowUpscaling, animator);
        }

        GLES20.glViewport(viewport.viewportX, viewport.viewportY, viewport.viewportWidth, viewport.viewportHeight);

        if (section.isVideo()) {
            textureSource.drawExternalTexture(texture, textureId, viewport.viewportRect, alpha, opacity, section.getRotation(), correction, section.isSelected());
        } else if (section.isPhoto()) {
            // The transform is computed even in hires mode, which advances the photo animation,
            // though only the non-hires draw uses it.
            GlTransform transform = front ? frontAnimation.getTransform(photo, sectionPosition, viewport.sourceOffsetX, viewport.sourceOffsetY) : backAnimation.getTransform(photo, sectionPosition, viewport.sourceOffsetX, viewport.sourceOffsetY);
            if (hires) {
                // In hires mode the entire source is drawn without the animation transform
                textureSource.drawTexture(overlayTextureId, viewport.viewportRect, 0, 0, animator.getWidth(), animator.getHeight(), alpha, opacity, section.getRotation(), correction, 1.0f, 1.0f, section.isSelected());
            } else {
                // The animation's scale is multiplied by the viewport clamp factors so a clamped
                // viewport still shows the whole scaled source.
                textureSource.drawTexture(overlayTextureId, viewport.viewportRect, transform.x, transform.y, transform.width, transform.height, alpha, opacity, section.getRotation(), correction, transform.scaleX * viewport.sourceScaleX, transform.scaleY * viewport.sourceScaleY, section.isSelected());
            }
        } else {
            throw new RuntimeException("Cannot handle visual section of unknown type");
        }
    }

    /**
     * For on-screen playback: each dropped slot latches and counts its pending frame without
     * drawing, so the decoder stream keeps moving. A null section is treated as video so its frame
     * is still latched.
     */
    public void dropFrames(long timestamp, boolean drop0, boolean drop1, VisualTrackSection s0, VisualTrackSection s1) {
        Logger.verbose(TAG, "VSFC: Dropping frames for L=" + drop0 + " R=" + drop1 + " at " + timestamp);
        if (offscreen)
            Logger.error(TAG, "Frame dropping on eglVisualSurface is not intended for encoder output!");
        synchronized (CompositionEngine.renderLock) {
            surface.makeCurrent(true);

            if (drop0) {
                updateTexture(true, s0 == null || s0.isVideo());
            }
            if (drop1) {
                updateTexture(false, (s1 == null || s1.isVideo()));
            }
        }
    }

    public void skipFrame(int timestamp) {
        nextUpdateTime = -1;
    }

    /**
     * Stores the parameters for redraw and saveFrame, then renders them at once as a
     * normal-resolution frame.
     */
    public void setFrameParams(CompositionThread.FrameParams frameParams) {
        this.frameParams = frameParams;
        renderFrame(frameParams.timestamp, frameParams.frontDirty, frameParams.backDirty, frameParams.frontSection, frameParams.backSection, false);
    }

    /**
     * Auto-zoom applies only in portrait with auto scaling on and unsuppressed; otherwise the
     * scale is 1.
     */
    private void getScaleForAutoScaling(long position) {
        float oldScale = currentScale;
        float zoom = 1f;
        if (autoScaling != AutoScaling.none && !autoScalingSuppressed && viewHeight > viewWidth) {
            // Handle zoom for post
            if (position >= zoomInStart && position <= zoomInEnd) {
                // Example: with zoomInStart 9500, position 10000 gives zoom 0.5, and with
                // autoScaleFactor 1.5 currentScale becomes 1.25; the zoom-out ramp runs the same
                // way in reverse.
                zoom = (position - zoomInStart) / 1000f;
            } else if (position >= zoomOutStart && position <= zoomOutEnd) {
                zoom = (zoomOutEnd - position) / 1000f;
            } else if (position > zoomInEnd && position < zoomOutStart) {
                zoom = 1f;
            } else {
                zoom = 0f;
            }
            currentScale = (float)(1.0 + zoom * (autoScaleFactor - 1.0));
        }  else if (autoScaling != AutoScaling.none && !autoScalingSuppressed && viewHeight > viewWidth
                && position>= zoomInStart && position <= zoomOutEnd) {
            currentScale = autoScaleFactor;
        } else {
            // No need to zoom outside the above timeframes
            currentScale = 1f;
        }

        // A changed scale must reach the cached viewports, so both are invalidated and laid out
        // again on the next draw.
        if (oldScale != currentScale) {
            // Invalidate viewport so it gets updated
            frontViewport.invalidate();
            backViewport.invalidate();
        }
    }

    /**
     * Re-renders the last frame parameters with both dirty flags false, so no new texture frames
     * are latched; redraw first clears and presents the surface.
     */
    public void redraw(boolean redraw, boolean hires) {
        Logger.debug(TAG, "VSFC: Redrawing last available frames.");
        if (redraw)
            clear(surface);

        if (frameParams != null) {
            renderFrame(frameParams.timestamp, false, false, frameParams.frontSection, frameParams.backSection, hires);
        }
    }

    /**
     * Renders one composited frame: it refreshes currentFrame at boundaries, updates the
     * auto-zoom, then draws one section for pass-through or alpha transitions and two for the
     * rest, before presenting the result.
     */
    private void renderFrame(long absolutePosition, boolean frontIsDirty, boolean backIsDirty, VisualTrackSection frontSection, VisualTrackSection backSection, boolean hires) {
        // Only look up the current frame again once the next track boundary has been reached
        if (absolutePosition >= nextUpdateTime) {
            nextUpdateTime = timeline.getNextBoundary(absolutePosition);
            currentFrame = timeline.getFrameAt(absolutePosition);
        }

        if (currentFrame == null) {
            return;
        }

        getScaleForAutoScaling(absolutePosition);


        synchronized (CompositionEngine.renderLock) {
            if (offscreen)
                renderLoop.prepareFrame();
            // The render loop is prepared before the context is made current, and only for
            // offscreen output.
            surface.makeCurrent(true);

            if (viewportWidth < 0 || viewportHeight < 0)
                queryViewport();

            RealTimesTransition compositorTransition = currentFrame.getTransition();
            // Pass-through never replaces the installed transition; any other transition is set
            // only when it differs from the current one.
            if (compositorTransition != RealTimesTransition.PASS_THROUGH && textureSource.getTransition() != compositorTransition) {
                textureSource.setTransition(compositorTransition);
            }

            int aspectRatio = currentFrame.getAspectRatio();

            // Dark gray background
            GLES20.glClearColor(0.8f / 6, 0.8f / 6, 0.8f / 6, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            boolean frontDrawTransparently;

            int frontSectionNo = currentFrame.getFrontSectionIndex();
            // Front section index 0 means the front slot is drawn first; otherwise the back slot
            // goes first and the front slot second.
            if (frontSectionNo == 0) {
                frontDrawTransparently = true;
            } else {
                frontDrawTransparently = false;
            }

            if (compositorTransition.isAlphaOrPassThrough()) {
                // Pass-through draws fully opaque; alpha transitions take the frame's opacity at
                // this position. Alpha blending is off only for the fade-out transition.
                float opacity = compositorTransition == RealTimesTransition.PASS_THROUGH ? 1f : currentFrame.getOpacity(absolutePosition);

                drawSection(frontDrawTransparently, frontDrawTransparently ? frontIsDirty : backIsDirty, compositorTransition != RealTimesTransition.ALPHA_FADE_OUT, frontDrawTransparently ? frontSection : backSection,
                        absolutePosition, opacity, hires, aspectRatio);
                // The slot not drawn still latches its pending frame, so its texture stays in step
                // with its decoder for later frames.
                if ((frontDrawTransparently && backIsDirty) ||
                        (!frontDrawTransparently && frontIsDirty)) {
                    updateTexture(!frontDrawTransparently, frontDrawTransparently ? backSection.isVideo() : frontSection.isVideo());
                }
            } else {
                float opacity = currentFrame.getOpacity(absolutePosition);

                // Other transitions draw the first slot without alpha and the second over it with
                // alpha blending, both at the frame's opacity.
                drawSection(frontDrawTransparently, frontDrawTransparently ? frontIsDirty : backIsDirty, false, frontDrawTransparently ? frontSection : backSection,
                        absolutePosition, opacity, hires, aspectRatio);
                drawSection(!frontDrawTransparently, frontDrawTransparently ? backIsDirty : frontIsDirty, true, frontDrawTransparently ? backSection : frontSection,
                        absolutePosition, opacity, hires, aspectRatio);
            }

            if (offscreen) {
                if (watermarkTexture != -1) {
                    drawWatermark();
                }

                // Presentation time is the position scaled by one million, e.g. position 40 gives
                // 40000000.
                surface.setPresentationTime(absolutePosition * 1000000L);
            }
            // Swapping inside the lock presents the frame before another thread can make a context
            // current.
            surface.swapBuffers();
        }
    }

    /**
     * Restores the blend state and presents a frame cleared to the same gray background
     * renderFrame uses, on whatever surface is passed in.
     */
    public void clear(EglSurfaceBase eglSurfaceBase) {
        // This is used to clear a surface, usually
        // in order to create a proper snapshot
        synchronized (CompositionEngine.renderLock) {
            eglSurfaceBase.makeCurrent(false);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glClearColor(0.8f / 6, 0.8f / 6, 0.8f / 6, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            eglSurfaceBase.swapBuffers();
        }
    }

    /**
     * Receives the taller valid viewport whenever a slot is laid out; only on-screen instances
     * have one.
     */
    public interface ViewportListener {
        void onViewportChanged(Viewport viewport);
    }
}
