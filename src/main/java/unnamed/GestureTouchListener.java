/*
 * Touch handler for the controller surface that offers each event first to the video view's zoom
 * controller, then to the controller's gesture detector. When controls are disabled it consumes
 * nothing.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.altarel.IMP.activity.video.RichMediaController;

public class GestureTouchListener implements View.OnTouchListener {
	final RichMediaController controller;

	public GestureTouchListener(RichMediaController controller) {
		this.controller = controller;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean handled = false;
		if (RichMediaController.isControlsEnabled(this.controller)) {
			VideoZoomController zoomController;
			AppLog.verbose("RP-VideoPlayer", "mediacontroller touch event = " + event);
			if (RichMediaController.getVideoView(this.controller) != null) {
				zoomController = RichMediaController.getVideoView(this.controller).getVideoViewZoomController();
			} else {
				zoomController = null;
			}
			boolean zoomHandled = false;
			if (zoomController != null) {
				// An event the zoom controller consumes returns at once and never reaches the
				// gesture detector, so zoom handling and gesture handling never both act on one
				// event.
				if (zoomHandled = zoomController.onTouchEvent(event)) {
					return true;
				}
			}
			if (RichMediaController.getGestureDetector(this.controller) != null && ! zoomHandled) {
				if (RichMediaController.getGestureDetector(this.controller).onTouchEvent(event)) {
					handled = true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					AppLog.verbose("RP-VideoPlayer", "mediacontroller gesture touch action up");
					RichMediaController.endVolumeAdjustExternal(this.controller);
					if (zoomController != null &&
							zoomController.isSizeSet()) {
						zoomController.bounceScroll();
					}
				}
			}
		}
		return handled;
	}
}
