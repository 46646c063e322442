/*
 * Zooms and scrolls a video view that is anchored top-left by setting its frame layout margins
 * from one scale factor and the surface and video sizes. Nothing scales until both sizes are
 * positive, and the initial zoom is applied as soon as they are. Touches go through onTouchEvent
 * to pinchZoom and setZoomLevel, and move scrolls the video. Fit/fill toggles and bounces back
 * into range run as ValueAnimators whose listener and task classes write the package-visible
 * scale, mode and animating fields. Zoom and move input is dropped while animating or rotating,
 * and delayed handler tasks refit the video after a rotation.
 */
package unnamed;

import com.altarel.util.NotificationCenter;
import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.altarel.IMP.ui.application.App;

/**
 * Handle zoom and scroll of a video view.  The video is assumed to be top-left aligned, 
 * and this class applies zoom and scroll margins to achieve the specified effect.
 * To toggle between full screen and scale-to-fit, we use ValueAnimator to provide
 * the transition between the zoom levels.
 *
 */
public class VideoZoomController extends com.altarel.IMP.activity.video.VideoViewZoomController implements Observer {
    
    private static float ZOOM_MIN_FACTOR = 0.9f; // set min = 0.9x of fit-to-screen
    private static float ZOOM_BASE_FACTOR = 1.0f; // set base = 1x of fit-to-screen
    private static float ZOOM_MAX_FACTOR = 2.4f; // 2.4x of fill-screen
    private static float ZOOM_BOUNCE_FACTOR = 2.0f; // 2.0x of fill-screen
    private static int BOUNCE_MARGIN = 70; // max px past black edges to scroll for "rubber-band" effect
    private static int MIN_MARGIN = 0; // alignment of scrolled video edge to edge of screen (if non-zero can show black around edges)          
    /**
     * Video size in pixels at unity scale, as passed to setVideoSize; both start at zero, which
     * keeps isSizeSet false until a real size arrives.
     */
    private int videoWidth;
    private int videoHeight;
    
    // we need to know when device rotates
    boolean orientationChanging;
    
    // current surface size
    int surfaceWidth = -1; // not known at first
    /**
     * Both values still being -1 is how setSurfaceSize recognises its first call, which applies
     * the initial zoom instead of running the rotation checks.
     */
    int surfaceHeight = -1;
    
    // current scaling modes
    float scale = 1.0f; // dimension scaling factor of video relative to its default size
    /**
     * Written on every frame by the resize and bounce-zoom update listeners, and set to the start
     * scale when a resize begins.
     */
    float lastScale; // scale before the latest animation step
    ScaleMode scaleMode = ScaleMode.FitToScreen; // default to scale-to-fit
    /**
     * Read only by isFillScreen, so that while a free zoom level is active callers still learn
     * whether fill or fit came before it.
     */
    private ScaleMode previousScaleMode = scaleMode; // reflects what was before the current zoom level

    // use for bounce animation
    BounceType bounceType = BounceType.BounceNone; // default to no bounce
    
    // set while an animation is running
    boolean animating;
    
    // animator used for resize
    private ValueAnimator resizeAnimator;
    private ValueAnimator bounceZoomAnimator;
    private ValueAnimator bounceScrollAnimator;
    
    /**
     * Package-visible so the animator listeners and tasks can rewrite its margins; its layout
     * params must be FrameLayout.LayoutParams, because every margin update casts to that type.
     */
    View videoView;
    /**
     * Set from each orientation notification; setSurfaceSize refits only when this matches the
     * current configuration orientation, then resets it to 0 so that one notification causes one
     * refit.
     */
    private int lastOrientation = 0;
    /**
     * Delayed layout, refit and flag-reset tasks are posted here, and setSurfaceSize clears all
     * pending tasks before posting new ones.
     */
    private Handler handler = new Handler();

    // remember starting scale and finger distance when pinch zooming
    private float pinchStartScale;
    private float pinchStartDistance;
    /**
     * pinching is true while exactly two fingers drive the zoom; pinchJustEnded stays true from
     * the second finger lifting until the final up, so the leftover single-finger events are
     * consumed.
     */
    private boolean pinching;
    private boolean pinchJustEnded;
    
    public VideoZoomController(View view) {
        super(view);
        videoView = view;
        // This registration is undone only in release, so each controller must be released before
        // it stops receiving orientation notifications.
        NotificationCenter.getInstance().addObserver(this, "app.screen_orientation_changed");
    }
    
    private float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return FloatMath.sqrt(dx * dx + dy * dy);
    }
    
    /**
     * Calculate scale factor to adopt origin video dimensions to specified surface dimensions.
     * Return is the ratio of surface to video dimensions.
     */
    private float calcScaleFactor(int width, int height, ScaleMode mode) {
        float videoScaleX = (float) width / videoWidth;
        float videoScaleY = (float) height / videoHeight;
        float newScale = scale;
        // For a 1280x720 video on a 1920x1200 surface the ratios are 1.5 and about 1.667.
        // FitToScreen picks 1.5 (the width fills and bars show top and bottom), and FillScreen
        // picks about 1.667 (the height fills and the sides are cropped). ZoomLevel matches
        // neither case and returns the current scale unchanged.
        switch (mode) {
        case FitToScreen:
            newScale = Math.min(videoScaleX, videoScaleY);
            break;
        case FillScreen:
            newScale = Math.max(videoScaleX, videoScaleY);
            break;
        }
        if (AppLog.isLoggable("RP-VideoPlayer", Log.VERBOSE)) {
            AppLog.verbose("RP-VideoPlayer", "calcScaleFactor (" + mode + ") /surface size: " + width + "," + height + ", video size: " + videoWidth + "," +  videoHeight + "/ = " + newScale);
        }
        return newScale;
    }
    
    private void animateResize(ScaleMode oldMode, ScaleMode newMode) {
        
        // When starting from ZoomLevel, calcScaleFactor returns the current scale, so the
        // transition begins at whatever zoom is on screen.
        float startScale = calcScaleFactor(surfaceWidth, surfaceHeight, oldMode);
        float endScale = calcScaleFactor(surfaceWidth, surfaceHeight, newMode);
        // When both modes give practically the same scale, as on a surface with the video's
        // proportions, there is nothing to animate and the mode switches at once.
        if (Math.abs(endScale - startScale) > 0.0001) {
            resizeAnimator = ValueAnimator.ofFloat(startScale, endScale);
            resizeAnimator.setDuration(300);
            AppLog.debug("RP-VideoPlayer", "animateResize: " + startScale + "->" + endScale);
            resizeAnimator.addUpdateListener(new ResizeUpdateListener(this));
            // The listener carries the target scale and mode; they are applied by a delayed task
            // after the animation ends or is cancelled, not on the last frame.
            resizeAnimator.addListener(new ResizeAnimatorListener(this, startScale, endScale, newMode));
            resizeAnimator.start();
        } else {
            scaleMode = newMode;
        }
    }
    
    /**
     * Adjust the layout margins for a change of scale around the visible centre,
     * keeping the scaled video within the surface. Returns true if the margins changed.
     * All measurements are expressed in physical not density independent pixels.
     */
    boolean adjustZoom(float fromScale, float toScale) {
        boolean marginChanged = false;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        AppLog.verbose("RP-VideoPlayer", "adjust zoom starting from:" + fromScale + ">" + layoutParams.leftMargin + "," + layoutParams.topMargin);

        
        // This is the position in the video of the point at the middle of the surface. Zooming by
        // zoomRatio moves that point to zoomRatio times its distance, so the margin is shifted
        // back by the difference to keep it centred. Example: surface 1920x1200, video 1280x720,
        // margins 0,60, zooming from 1.5 to 2.0 gives centre 960, ratio about 1.333, shift 320 and
        // a new left margin of -320.
        float currentCentreX = -layoutParams.leftMargin + surfaceWidth / 2;
        
        float zoomRatio = toScale/fromScale;
        int newLeftMargin = layoutParams.leftMargin;
        newLeftMargin -= (int) (zoomRatio * currentCentreX - currentCentreX);
        float finalWidth = videoWidth * toScale;
        // A video wider than the surface is clamped so no black shows at either edge: the left
        // margin stays between surfaceWidth − finalWidth and 0, e.g. -640..0 for 2560 pixels on
        // 1920. A narrower video is centred.
        if (finalWidth > surfaceWidth) {
            if (newLeftMargin > 0) {
                newLeftMargin = 0;
            }
            int totalScroll =  (int) (surfaceWidth - finalWidth);
            if (newLeftMargin < totalScroll) {
                newLeftMargin = totalScroll;
            }
        } else {
            newLeftMargin = (int) ((surfaceWidth - finalWidth)/2.0f);
        }
        marginChanged |= layoutParams.leftMargin != newLeftMargin;
        layoutParams.leftMargin = newLeftMargin;


        
        // This is the same centring as on the horizontal axis. In the example the centre is 600 −
        // 60 = 540 and the shift is 180, so the top margin becomes 60 − 180 = -120, inside the
        // -240..0 range for a 1440-high video on 1200.
        float currentCentreY = -layoutParams.topMargin + surfaceHeight / 2;

        float additionalZoomYDistance = zoomRatio * currentCentreY - currentCentreY;
        
        int newTopMargin = layoutParams.topMargin;
        newTopMargin -= (int) additionalZoomYDistance;//setting additional margin for changed scale factor
        float finalHeight = videoHeight * toScale;
        if (finalHeight > surfaceHeight) {
            if (newTopMargin > 0) {
                newTopMargin= 0;
            }
            int totalScroll =  (int) (surfaceHeight - finalHeight);
            if (newTopMargin < totalScroll) {
                newTopMargin = totalScroll;
            }
        } else {
            newTopMargin = (int) ((surfaceHeight - finalHeight)/2.0f);
        }
        marginChanged |= layoutParams.topMargin != newTopMargin;
        layoutParams.topMargin = newTopMargin;
        AppLog.verbose("RP-VideoPlayer", "adjust zoom ending at:" + toScale + ">" + layoutParams.leftMargin + "," + layoutParams.topMargin);

        // The margins are written into the params object either way, but setLayoutParams is called
        // only when one moved; callers use the return value to decide on a layout request.
        if (marginChanged) {
            videoView.setLayoutParams(layoutParams);
        }
        return marginChanged;
    }
    
    private void setZoomLevel(float zoomLevel) throws ZoomException {
        AppLog.debug("RP-VideoPlayer", "setZoomLevel: " + zoomLevel);
        if (! isSizeSet()) {
            throw new ZoomException("setZoomLevel: surface or video width/height are not set.");
        }
        
        // Zoom requests are dropped, not queued, while an animation or rotation is in progress.
        if (! isAnimating()) {
            // Only a fit or fill mode is recorded, so repeated zoom steps keep the mode that
            // preceded zooming.
            if (scaleMode != ScaleMode.ZoomLevel) {
                previousScaleMode = scaleMode;
            }
            scaleMode = ScaleMode.ZoomLevel; // always set scale mode to zoom level
            
            // don't zoom out too far
            float lowZoomBound = getMinZoomScale();
            float lowBounceBound = getMinBounceScale();
            AppLog.debug("RP-VideoPlayer", "low zoom bounds:" + lowZoomBound + ", " + lowBounceBound);
            
            float highZoomBound = getMaxZoomScale();
            float highBounceBound = getMaxBounceScale();
            AppLog.debug("RP-VideoPlayer", "high zoom bounds:" + highBounceBound + ", " + highZoomBound);
            
            // The level is first clamped to the hard limits and then compared with the softer
            // bounce limits. With the 1920x1200 surface and 1280x720 video, the hard range is
            // 1.35..4.0 and the bounce range is 1.5..about 3.333. A pinch to 1.4 is kept at 1.4
            // but flagged BounceOnZoomDown, and bounceZoom later animates it back to 1.5.
            if (zoomLevel < lowZoomBound) {
                zoomLevel = lowZoomBound;
            } else if (zoomLevel > highZoomBound) {
                zoomLevel = highZoomBound;
            }
            
            if (scale != zoomLevel) {
                // adjust layout margins to achieve the zoom effect
                float lastScale = scale;
                scale = zoomLevel;
                if (zoomLevel < lowBounceBound) {
                    bounceType = BounceType.BounceOnZoomDown;
                } else if (zoomLevel > highBounceBound) {
                    bounceType = BounceType.BounceOnZoomUp;
                } else {
                    bounceType = BounceType.BounceNone;
                }

                adjustZoom(lastScale, scale);
                videoView.requestLayout();
            }
        }
    }
    
    /**
     * Rotation always resets to fit-to-screen with the video centred, discarding any zoom and
     * scroll. The margins are changed in place on the existing params object before the layout
     * request.
     */
    final void orientationFitToScreen(int width, int height) {
        AppLog.verbose("RP-VideoPlayer", "orientationFitToScreen for: " + width + "," + height);
        previousScaleMode = ScaleMode.FillScreen;
        scaleMode = ScaleMode.FitToScreen;
        scale = calcScaleFactor(width, height, scaleMode);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        float scalePixelsW = scale * videoWidth;
        float scalePixelsH = scale * videoHeight;
        layoutParams.leftMargin = (int) ((width - scalePixelsW)/2.0f);
        layoutParams.topMargin = (int) ((height - scalePixelsH)/2.0f);
        AppLog.debug("RP-VideoPlayer", "orientationFitToScreen: " + scale + "/" + layoutParams.leftMargin + "," + layoutParams.topMargin);
        videoView.requestLayout();
    }
    
    private void animateBounceZoom() {
        // Runs only when setZoomLevel left the scale inside the hard limits but outside the bounce
        // limits. The 100 ms animation returns the scale to the nearest bounce limit, which the
        // delayed reset task then sets exactly.
        if (isSizeSet() && bounceType != BounceType.BounceNone) {
            float begin = scale;
            float end;
            if (bounceType == BounceType.BounceOnZoomDown) {
                end = getMinBounceScale();
            } else {
                end = getMaxBounceScale();
            }
            bounceZoomAnimator = ValueAnimator.ofFloat(begin, end);
            bounceZoomAnimator.setDuration(100);
            AppLog.debug("RP-VideoPlayer", "animateBounceZoom: " + begin + "->" + end);
            bounceZoomAnimator.addUpdateListener(new BounceZoomUpdateListener(this));
            bounceZoomAnimator.addListener(new BounceZoomAnimatorListener(this, end));
            bounceZoomAnimator.start();
        }
    }
    
    /**
     * The four limits are calcScaleFactor results for a resized surface. This minimum is
     * fit-to-screen for a surface shrunk to 0.9, letting the video shrink to about 90% of its
     * fitted size.
     */
    private float getMinZoomScale() {
        return calcScaleFactor((int) (surfaceWidth * ZOOM_MIN_FACTOR), (int) (surfaceHeight * ZOOM_MIN_FACTOR), ScaleMode.FitToScreen);
    }
    
    private float getMinBounceScale() {
        return calcScaleFactor((int) (surfaceWidth * ZOOM_BASE_FACTOR), (int) (surfaceHeight * ZOOM_BASE_FACTOR), ScaleMode.FitToScreen);
    }

    /**
     * The maximum is fill-screen for a surface 2.4 times as large, letting the video reach about
     * 2.4 times its filled size; the bounce maximum uses 2.0 in the same way.
     */
    private float getMaxZoomScale() {
        return calcScaleFactor((int) (surfaceWidth * ZOOM_MAX_FACTOR), (int) (surfaceHeight * ZOOM_MAX_FACTOR), ScaleMode.FillScreen);
    }
    
    private float getMaxBounceScale() {
        return calcScaleFactor((int) (surfaceWidth * ZOOM_BOUNCE_FACTOR), (int) (surfaceHeight * ZOOM_BOUNCE_FACTOR), ScaleMode.FillScreen);
    }
    
    private int getBounceMargin() {
        return BOUNCE_MARGIN;
    }
    
    private int getMinMargin() {
        return MIN_MARGIN;
    }
    
    /**
     * Applies the current mode's scale and then calls adjustZoom at an unchanged scale; with a
     * ratio of 1 there is no centring shift, so the margins are only clamped or centred for the
     * new sizes.
     */
    private void setInitialZoom() {
        AppLog.verbose("RP-VideoPlayer", "setting initial zoom level");
        scale = calcScaleFactor(surfaceWidth, surfaceHeight, scaleMode);
        if (adjustZoom(scale, scale)) {
            AppLog.verbose("RP-VideoPlayer", "adjusting initial zoom level and scroll");
            videoView.requestLayout();
        }
    }
    
    /**
     * Cancels every pending delayed task and drops the handler and the view; other methods
     * dereference both, so nothing else should be called afterwards.
     */
    public void release() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        NotificationCenter.getInstance().removeObserver(this, "app.screen_orientation_changed");
        videoView = null;
    }

    /**
     * Save a pinch start.  We'll remember the distance between the two touches and the current zoom scale.
     */
    public void startPinch(float distance) {
        // Later pinch updates scale relative to these two values rather than step by step, so
        // rounding does not build up over a gesture.
        pinchStartScale = scale;
        pinchStartDistance = distance;
        AppLog.debug("RP-VideoPlayer", "pinchStart:" + pinchStartScale + "/" + pinchStartDistance);
    }
    
    /**
     * Move the video by the specified number of pixels, while respecting bounds
     * for scrolling and bounce margins.
     */
    public void move(float dX, float dY) throws ZoomException {
        AppLog.verbose("RP-VideoPlayer", "move: by " + dX + ", " + dY);
        if (! isSizeSet()) {
            throw new ZoomException("move: surface or video width/height are not set.");
        }
        
        if (isAnimating()) {
            return;
        }
        
        float finalWidth = scale * videoWidth;
        float finalHeight = scale * videoHeight;
        AppLog.verbose("RP-VideoPlayer", "move: zoomed video size:" + finalWidth + "," + finalHeight);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        AppLog.verbose("RP-VideoPlayer", "move: initial margins:" + layoutParams.leftMargin + "," + layoutParams.topMargin);
        boolean marginChanged = false;
        
        int newLeftMargin = layoutParams.leftMargin;
        newLeftMargin -= (int) dX;
        // Scrolling may overshoot the video edges by BOUNCE_MARGIN: with a 2560-wide video on
        // 1920, the left margin may range from -710 to 70. A video no wider than the surface is
        // re-centred and cannot be dragged horizontally.
        if (finalWidth > surfaceWidth) {
            if (newLeftMargin > getBounceMargin()) {
                // left constraint
                newLeftMargin = getBounceMargin();
            }
            int totalScroll =  (int) (surfaceWidth - finalWidth - getBounceMargin());
            if (newLeftMargin < totalScroll) {
                // right constraint
                newLeftMargin = totalScroll;
            }
        } else {
            newLeftMargin = (int) ((surfaceWidth - finalWidth)/2.0f);
        }
        if (layoutParams.leftMargin != newLeftMargin) {
            marginChanged |= true;
        }
        layoutParams.leftMargin = newLeftMargin;
        
        int newTopMargin = layoutParams.topMargin;
        newTopMargin -= (int) dY;
        if (finalHeight > surfaceHeight) {
            if (newTopMargin > getBounceMargin()) {
                newTopMargin = getBounceMargin();
            }
            int totalScroll =  (int) (surfaceHeight - finalHeight - getBounceMargin());
            if (newTopMargin < totalScroll) {
                newTopMargin = totalScroll;
            }
        } else {
            newTopMargin = (int) ((surfaceHeight - finalHeight)/2.0f);
        }
        if (layoutParams.topMargin != newTopMargin) {
            marginChanged |= true;
        }
        layoutParams.topMargin = newTopMargin;
        if (marginChanged) {
            videoView.setLayoutParams(layoutParams);
            videoView.requestLayout();
        }
    }
    
    /**
     * Set the video size in pixels and then adjust zoom level.
     * @param width total pixel width of video stream at unity scale
     * @param height total pixel height of video stream at unity scale
     */
    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        // Either size may arrive first: if the surface is already known the initial zoom is
        // applied here, otherwise the first setSurfaceSize call applies it.
        if (isSizeSet()) {
            setInitialZoom();
        } else {
            videoView.requestLayout();
        }
    }

	@Override
	public void handleNotification(String topic, Object event, Object sender) {
        // The orientation is always recorded, but input is blocked and a layout requested only
        // when the sizes are known and the view is shown. The refit itself happens in
        // setSurfaceSize once the new surface size is reported.
        if (topic == "app.screen_orientation_changed") {
            lastOrientation  = ((Configuration) event).orientation;
            if (isSizeSet() && videoView.isShown()) {
                orientationChanging = true;
                videoView.requestLayout();
            }
       }
	}
    
    /**
     * Toggle between specified zoom levels
     */
    public void useFullScreen(boolean fullScreen) throws ZoomException {
        AppLog.debug("RP-VideoPlayer", "useFullScreen: " + fullScreen);
        
        if (!isSizeSet()) {
            throw new ZoomException("useFullScreen: surface or video width/height are not set.");
        }
        
        ScaleMode newMode = fullScreen ? ScaleMode.FillScreen : ScaleMode.FitToScreen;
        // previousScaleMode changes only when leaving fit or fill, so toggling from a free zoom
        // keeps the mode that came before it.
        if (scaleMode != newMode) {
            if (scaleMode != ScaleMode.ZoomLevel) {
                previousScaleMode = scaleMode;
            }
            animateResize(scaleMode, newMode);
        }
    }
    
    public boolean onTouchEvent(MotionEvent event) {
        boolean eventConsumed = false;
        // Returns true only for events that are part of a pinch or directly follow one; every
        // other event is left unconsumed.
        if (isPinchEnabled())
        {
            if (isSizeSet()) {
                int opcode = event.getAction()&MotionEvent.ACTION_MASK;
                switch (opcode) {
                    case MotionEvent.ACTION_DOWN:
                        pinching = false;
                        pinchJustEnded = false;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // getPointerCount includes the finger just landing, so a count of 2 means
                        // the second finger has gone down and a pinch starts.
                        if (event.getPointerCount() == 2) {
                            pinching = true;
                            startPinch(distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1)));
                        } else if (event.getPointerCount() > 2) {
                            // suppress the entire gesture by eating all touch events
                            eventConsumed = true;
                        } else {
                            // fewer than two fingers are down so no pinching
                            pinching = false;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (pinching && event.getPointerCount() == 2) {
                            float distance = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                            try {
                                pinchZoom(distance);
                            } catch (ZoomException e) {
                                AppLog.error("RP-VideoPlayer", "Exception when setting zoom level", e);
                            }
                            eventConsumed = true;
                        } else if (pinchJustEnded) {
                            eventConsumed = true;
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // Here the count still includes the lifting finger, so 2 means one of the
                        // two pinch fingers is leaving: the zoom is pulled back into the bounce
                        // range and the pinch ends.
                        if (event.getPointerCount() > 2) {
                            // suppress the entire gesture by eating all touch events
                            eventConsumed = true;
                        } else if (event.getPointerCount() == 2 && pinching) {
                            bounceZoom();
                            pinching = false;
                            pinchJustEnded = true;
                            eventConsumed = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (pinchJustEnded) {
                            pinchJustEnded = false;
                            eventConsumed = true;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                videoView.requestLayout();
            }
        }
        return eventConsumed;
    }

    /**
     * Based on multi-touch, compute zoom level and move video.
     */
    public void pinchZoom(float distance) throws ZoomException {
        if (! isSizeSet()) {
            throw new ZoomException("setPinchZoom: surface or video width/height are not set.");
        }
        // Example: a pinch that started at scale 1.5 with fingers 200 px apart, now 300 px apart,
        // requests 1.5 × 1.5 = 2.25, which setZoomLevel then clamps and checks against the bounce
        // range.
        float scaleFactor = distance/pinchStartDistance;
        setZoomLevel(pinchStartScale * scaleFactor);
    }
    
    public void setSurfaceSize(int width, int height) {
        AppLog.verbose("RP-VideoPlayer", "setSurfaceSize:" + width + "," + height);
        int lastSurfaceWidth = surfaceWidth;
        int lastSurfaceHeight = surfaceHeight;
        surfaceWidth = width;
        surfaceHeight = height;
        if (isSizeSet()) {
            if (lastSurfaceWidth == -1 && lastSurfaceHeight == -1) {
                // initialize zoom
                setInitialZoom();
            } else {
                int orientationChecker = App.getInstance().getResources().getConfiguration().orientation;
                AppLog.verbose("RP-VideoPlayer", "orientation: " + orientationChecker);
                // If the configuration says landscape but the surface is still taller than wide,
                // or the reverse, this report comes from before the rotation; pending tasks are
                // cleared and a layout is requested again 100 ms later to get the updated size.
                if ((orientationChecker == Configuration.ORIENTATION_LANDSCAPE && surfaceWidth < surfaceHeight)
                    || (orientationChecker == Configuration.ORIENTATION_PORTRAIT && surfaceWidth > surfaceHeight)) {
                    // orientation changed but the dimensions did not yet, so request another layout
                    AppLog.verbose("RP-VideoPlayer", "requesting layout, because orientation has changed, but dimensions not.");
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new ResizeRequestTask(this), 100);
                } else {
                    // check for orientation changes
                    if (lastOrientation == orientationChecker) {
                        // fit the video to the rotated screen
                        lastOrientation = 0;
                        // Setting lastOrientation to 0 stops later size reports from refitting
                        // again. The refit runs after 10 ms and orientationChanging is cleared 90
                        // ms after that, so input stays blocked until the new layout settles.
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(new OrientationFitTask(this), 10);
                        if (orientationChanging) {
                            handler.postDelayed(new OrientationResetTask(this), 100);
                        }
                    }
                }
            }
        }
    }
    
    public boolean isPinching() {
        return pinching;
    }
    
    /**
     * A rotation counts as animating, so zoom and move both stay disabled until the delayed reset
     * clears orientationChanging.
     */
    public boolean isAnimating() {
        return animating || orientationChanging;
    }
    
    /**
     * Return true if video is in full-screen mode.
     * If there is a zoom level, then return the mode prior to that level.
     */
    public boolean isFillScreen() {
        boolean isFullScreen = true;
        if (scaleMode == ScaleMode.ZoomLevel) {
            isFullScreen = previousScaleMode == ScaleMode.FillScreen;
        } else {
            isFullScreen = scaleMode == ScaleMode.FillScreen;
        }
        return isFullScreen;
    }

    public boolean isVideoProportionalToSurface() {
        boolean isProportional = false;
        if (! isSizeSet()) {
            AppLog.warning("RP-VideoPlayer", "isVideoProportionalToSurface: surface or video width/height are not set.");
        } else {
            // Compares the horizontal and vertical ratios: 1920x1200 for a 1280x720 video gives
            // 1.5 and about 1.667, so it is not proportional, while 1920x1080 gives 1.5 for both.
            isProportional = Math.abs((float) surfaceWidth/videoWidth - (float) surfaceHeight / (float) videoHeight) < 0.01f;
            AppLog.debug("RP-VideoPlayer", "isVideoProportionalToSurface: " + isProportional);
        }
        return isProportional;
    }

    public float getScaleForMeasurement() {
        float scaleResult;
        if (! isSizeSet()) {
            AppLog.warning("RP-VideoPlayer", "getScaleForMeasurement: surface or video width/height are not set.");
            scaleResult = 1.0f;
        } else {
            scaleResult = scale;
        }
        return scaleResult;
    }
    
    public boolean isOverflowingVertically() {
        // With the example sizes this is false at the fitted 1.5 (1080 ≤ 1200) and true at 2.0
        // (1440 > 1200).
        return isSizeSet() && scale * videoHeight > surfaceHeight;
    }
    
    public void bounceZoom() {
        if (isSizeSet()) {
            animateBounceZoom();
        }
    }
    
    /**
     * Pull video in from out of bounds to nearest margin.
     * Screen alignment depends on margin constants.
     */
    public void bounceScroll() {
        if (isSizeSet() && isPinchEnabled()) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
            int finalWidth = (int) (scale * videoWidth);
            int finalHeight = (int) (scale * videoHeight);
            boolean scrolling = false;
            int oldLeft = layoutParams.leftMargin;
            int oldTop = layoutParams.topMargin;
            // The default targets align the right and bottom video edges with the screen, the
            // furthest scroll allowed without overshoot. Example: after move leaves a 2560-wide
            // video at -710, the target is 1920 − 2560 = -640, so it slides back 70 px; at +40 it
            // would slide to MIN_MARGIN. Within range, or when the video is no larger than the
            // surface, that axis keeps its old margin.
            int newLeft = surfaceWidth - finalWidth - getMinMargin();
            int newTop = surfaceHeight - finalHeight - getMinMargin();
            if (finalWidth > surfaceWidth) {
                if (oldLeft > getMinMargin()) {
                    scrolling = true;
                    newLeft = getMinMargin();
                } else if (oldLeft < newLeft) {
                    scrolling = true;
                } else {
                    newLeft = oldLeft; // no scroll
                }
            } else {
                newLeft = oldLeft;
            }
            if (finalHeight > surfaceHeight) {
                if (oldTop > getMinMargin()) {
                    scrolling = true;
                    newTop = getMinMargin();
                } else if (oldTop < newTop) {
                    scrolling = true;
                } else {
                    newTop = oldTop; // no scroll
                }
            } else {
                newTop = oldTop;
            }
            if (scrolling) {
                AppLog.debug("RP-VideoPlayer", "animateBounceScrollHoriz: " + oldLeft + "->" + newLeft);
                AppLog.debug("RP-VideoPlayer", "animateBounceScrollVert: " + oldTop + "->" + newTop);
                // The animator runs from 0 to 1 and the update listener interpolates both margins,
                // so one animation covers both axes.
                bounceScrollAnimator = ValueAnimator.ofFloat(0, 1);
                bounceScrollAnimator.setDuration(100);
                BounceScrollUpdateListener updateListener = new BounceScrollUpdateListener(this, oldLeft, newLeft, oldTop, newTop);
                bounceScrollAnimator.addUpdateListener(updateListener);
                bounceScrollAnimator.addListener(new BounceScrollAnimatorListener(this));
                bounceScrollAnimator.start();
            }
        }
    }
    
    /**
     * Surface sizes start at -1 and video sizes at 0, so this stays false until both setters have
     * supplied positive values.
     */
    public boolean isSizeSet() {
        return surfaceWidth > 0 && videoWidth > 0 && surfaceHeight > 0 && videoHeight > 0;
    }
    
    /*
     * Pinch zoom is disabled on the HTC One X
     */
    public boolean isPinchEnabled() {
        // Pinch zoom is turned off for one device, matched by lowercase substrings of the build
        // manufacturer and model; every other device gets it. This is evaluated on every touch
        // event and every bounceScroll call.
        boolean outcomeVal;
        String deviceMan = android.os.Build.MANUFACTURER.toLowerCase();
        String deviceModel = android.os.Build.MODEL.toLowerCase();
        if (deviceMan.contains("htc") && deviceModel.contains("htc one x"))
        {
            outcomeVal = false;
        }
        else
        {
            outcomeVal = true;
        }
        AppLog.info("RP-VideoPlayer", "isPinchEnabled for " + deviceMan + "/" + deviceModel + ":" + outcomeVal);
        return outcomeVal;
    }
}
