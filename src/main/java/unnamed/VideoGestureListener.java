/*
 * Turns gestures on the video into actions. Double tap switches fill-screen zoom. Single tap shows
 * or hides the overlay. Scrolling pans a zoomed view. Vertical drags in the right quarter change
 * the volume from the level captured at touch-down.
 */
package unnamed;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Detector for swipe and left/right screen gestures
 */
class VideoGestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Volume captured on each onDown and used as the base for the drag, so the change does not
     * build up across scroll events.
     */
    private float startVolume;

    final VideoPlayerController controller;

    VideoGestureListener(final VideoPlayerController aController) {
        super();
        this.controller = aController;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        AppLog.verbose("RP-VideoPlayer", "gesture onDown: " + e.toString());
        startVolume = controller.mediaController.getVolumeAsPercentage();
        // Returning true from onDown is what lets GestureDetector go on to deliver the scroll and
        // tap callbacks.
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        AppLog.verbose("RP-VideoPlayer", "gesture onDoubleTap: " + e.toString());

        if (controller.getActiveView() != null) {
            final VideoZoomController zoomController = controller.getActiveView().getVideoViewZoomController();
            // Zoom is toggled only after the view size is known. Otherwise the tap is consumed
            // without doing anything.
            if (zoomController != null && zoomController.isSizeSet()) {
                try {
                    zoomController.useFullScreen(!zoomController.isFillScreen());
                } catch (ZoomException ze) {
                    AppLog.error("RP-VideoPlayer", "Exception on double tap", ze);
                }
            }
        }

        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        AppLog.verbose("RP-VideoPlayer", "gesture onSingleTapConfirmed: " + e.toString());

        // If getSingleTapHidesOverlay is false, the tap is still consumed but the overlay is
        // unchanged.
        if (controller.mediaController.getSingleTapHidesOverlay()) {
            if (controller.mediaController.isShown()) {
                controller.mediaController.hide();
            } else {
                controller.mediaController.showDefault();
            }
        }

        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        AppLog.verbose("RP-VideoPlayer", "gesture onScroll: ");

        // The border is 75% of the width, so only the right quarter counts; on a 1000 px wide view
        // a touch must be past x=750.
        float rightSideBorder = controller.getContentView().getWidth() * 0.75F;
        // Both the start point and the current point must lie past the border.
        boolean rightSideScreen = e1.getX() > rightSideBorder && e2.getX() > rightSideBorder;
        // A move counts as a scroll when either this step or the whole drag is at least as
        // horizontal as it is vertical.
        boolean scroll = Math.abs(distanceX) >= Math.abs(distanceY) || Math.abs(e1.getX() - e2.getX()) >= Math.abs(e1.getY() - e2.getY());
        if (!rightSideScreen || scroll) {
            // not a volume gesture
            controller.showOverlayIfPending();
        }
        boolean doScroll = scroll;
        VideoZoomController vzc = controller.getActiveView() != null ? controller.getActiveView().getVideoViewZoomController() : null;
        if (vzc != null && vzc.isSizeSet() && vzc.isPinchEnabled()) {
            // Panning the view
            try {
                // A view that overflows vertically turns the drag into panning, so it does not
                // change the volume.
                doScroll |= vzc.isOverflowingVertically();
                vzc.move(distanceX, distanceY);
            } catch (ZoomException ze) {
                AppLog.error("RP-VideoPlayer", "Exception when panning", ze);
            }
        }

        // adjust volume on vertical swipes along the right screen border
        if (rightSideScreen && !doScroll) {
            // Audio volume control, normalized by 80% of the view height
            float volume = 0.8f * controller.getContentView().getHeight();
            // On an 1000 px tall view the divisor is 800, so dragging up 400 px adds 0.5. The gain
            // is capped at 1.0, and a downward drag gives a negative change with no lower cap
            // here.
            float changeToAdd = Math.min((e1.getY() - e2.getY()) / volume, 1.0f);
            float newVolume = startVolume + changeToAdd;
            AppLog.debug("RP-VideoPlayer", "resulted in total volume level change by " + changeToAdd + " to " + newVolume);
            // The flag asks showOverlayIfPending to bring the overlay back once a non-volume
            // gesture or a touch-up arrives.
            controller.overlayPendingShow = true;
            // The audio stream is set to 0 before each volume change.
            controller.mediaController.setAudioStream(0);
            controller.mediaController.setVolumeAsPercentage(newVolume);
        }
        return true;
    }

}
