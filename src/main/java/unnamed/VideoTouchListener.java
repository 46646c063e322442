/*
 * Passes each touch to the active view's zoom controller first, then to the controller's gesture
 * detector. On an unconsumed touch-up it shows any pending overlay and bounces a zoomed view back
 * into range.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

/**
 * Gesture interpreter which sends touch events to controller active player view
 */
class VideoTouchListener implements View.OnTouchListener {

    final VideoPlayerController controller;

    VideoTouchListener(final VideoPlayerController aController) {
        this.controller = aController;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        AppLog.verbose("RP-VideoPlayer", "touch event = " + event);

        boolean consumed = false;

        VideoZoomController vzc = controller.getActiveView() != null ? controller.getActiveView().getVideoViewZoomController() : null;
        if (vzc != null) {
            // When the zoom controller consumes the event, for example during a pinch, gesture
            // detection is skipped entirely.
            consumed = vzc.onTouchEvent(event);
            if (consumed) {
                return true;
            }
        }

        // controller gesture detection
        if (controller.gestureDetector != null && !consumed) {
            // If gestureDetector is null, the event is left unconsumed and the touch-up handling
            // is skipped.
            consumed = controller.gestureDetector.onTouchEvent(event);
            if (!consumed) {
                // Only ACTION_UP is checked with getAction. Other unconsumed actions pass through.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    AppLog.verbose("RP-VideoPlayer", "gesture touch action up");
                    controller.showOverlayIfPending();

                    if (vzc != null && vzc.isSizeSet()) {
                        // bounce back to a valid position
                        vzc.bounceScroll();
                    }
                }
                // Returning false for unconsumed events lets the view handle them itself.
                consumed = false;
            }
        }
        return consumed;
    }

}
