/*
 * Gesture callbacks for the controller surface. A double tap toggles fill-screen zoom, a vertical
 * drag along the right quarter sets the volume, and a single tap shows, hides or closes the menu.
 * The zoom controller also moves on every scroll once it is sized with pinch enabled. onDown
 * stores the starting volume that onScroll adds to, so it must run before the scrolls of the same
 * gesture. Each callback returns false while controls are disabled.
 */
package unnamed;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.altarel.IMP.activity.video.RichMediaController;

public class VolumeGestureListener extends GestureDetector.SimpleOnGestureListener {
	final RichMediaController controller;
	/**
	 * Volume percentage captured in onDown; onScroll computes absolute levels from it instead of
	 * summing per-event deltas.
	 */
	private float startVolume;

	public VolumeGestureListener(RichMediaController controller) {
		this.controller = controller;
	}

	@Override
	public boolean onDoubleTap(MotionEvent motionEvent) {
		boolean resultStatus = false;
		VideoZoomController zoomController;
		AppLog.verbose("RP-VideoPlayer", new StringBuffer().append("mediacontroller gesture onDoubleTap: ").append(motionEvent.toString()).toString());
		if (RichMediaController.isControlsEnabled(this.controller)) {
			if (RichMediaController.getVideoView(this.controller) != null &&
					(zoomController = RichMediaController.getVideoView(this.controller).getVideoViewZoomController()) != null &&
					zoomController.isSizeSet()) {
				try {
					zoomController.useFullScreen(!zoomController.isFillScreen());
				}
				catch (ZoomException exception) {
					AppLog.error("RP-VideoPlayer", "Exception on double tap", exception);
				}
			}
			// The tap counts as handled whenever controls are enabled, even when no sized zoom
			// controller was there to toggle.
			resultStatus = true;
		}
		return resultStatus;
	}

	@Override
	public boolean onDown(MotionEvent motionEvent) {
		boolean enabled;
		AppLog.verbose("RP-VideoPlayer", new StringBuffer().append("mediacontroller gesture onDown: ").append(motionEvent.toString()).toString());
		if (!(enabled = RichMediaController.isControlsEnabled(this.controller))) {
			return false;
		}
		this.startVolume = this.controller.getVolumeAsPercentage();
		return enabled;
	}

	@Override
	public boolean onScroll(MotionEvent motionEvent1, MotionEvent motionEvent2, float deltaX, float deltaY) {
		boolean resultStatus = false;
		AppLog.verbose("RP-VideoPlayer", "mediacontroller gesture onScroll: ");
		if (RichMediaController.isControlsEnabled(this.controller)) {
			float edge = controller.getWidth() * 0.75f;
			// only a drag along the right quarter of the view adjusts the volume
			boolean right = edge < motionEvent1.getX() && edge < motionEvent2.getX();
			// A drag is horizontal if either this event's delta or the whole drag from the down
			// point is at least as wide as it is tall; a horizontal drag, or one outside the right
			// quarter, ends any volume adjustment.
			boolean horizontal = Math.abs(deltaX) >= Math.abs(deltaY) || Math.abs(motionEvent1.getX() - motionEvent2.getX()) >= Math.abs(motionEvent1.getY() - motionEvent2.getY());
			if (!right || horizontal) {
				RichMediaController.endVolumeAdjustExternal(this.controller);
			}
			VideoZoomController zoomController = null;
			if (RichMediaController.getVideoView(this.controller) != null) {
				zoomController = RichMediaController.getVideoView(this.controller).getVideoViewZoomController();
			}
			if (zoomController != null && zoomController.isSizeSet() && zoomController.isPinchEnabled()) {
				try {
					// When the zoomed video overflows vertically, the drag is treated as panning
					// and the volume branch below is suppressed.
					horizontal |= zoomController.isOverflowingVertically();
					zoomController.move(deltaX, deltaY);
				}
				catch (ZoomException zoomException) {
					AppLog.error("RP-VideoPlayer", "Exception when panning", zoomException);
				}
			}
			if (right && !horizontal) {
				// The change is the upward drag over 80% of the view height, capped at +1; in a
				// 1000 px tall view, dragging up 400 px adds 400 / 800 = 0.5 to startVolume, and
				// downward drags give a negative change that is not capped here.
				float v = 0.8f * (float) this.controller.getHeight();
				float change = (motionEvent1.getY() - motionEvent2.getY()) / v;
				change = Math.min(change, 1.0f);
				float amount = this.startVolume + change;
				AppLog.debug("RP-VideoPlayer", "resulted in total volume level change by " + change + " to " + amount);
				RichMediaController.setVolumeVisible(this.controller, true);
				this.controller.show(0);
				this.controller.setVolumeAsPercentage(amount);
			}
			resultStatus = true;
		}
		return resultStatus;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
		boolean open;
		boolean animated = true;
		AppLog.verbose("RP-VideoPlayer", "mediacontroller gesture onSingleTapConfirmed: " + motionEvent.toString());
		// showing reads the overlay-animated flag, which ShowControllerAnimListener sets when an
		// animation starts and HideControllerAnimListener clears when one ends.
		boolean showing = RichMediaController.isOverlayAnimated(this.controller);
		boolean menuOpen = RichMediaController.getVolumeControl(this.controller).isShowing();
		if (!RichMediaController.isControlsEnabled(this.controller)) {
			animated = false;
		}else {
			// With single-tap-hides on, a tap shows a controller whose flag is clear, closes an
			// open menu, or otherwise hides the controller; with it off, a tap only closes an open
			// menu. menuOpen is already true inside these menu branches, so setMenuOpen always
			// receives false.
			if (RichMediaController.isSingleTapHides(this.controller)) {
				if (!showing) {
					this.controller.showDefault();
				} else if (menuOpen) {
					RichMediaController meLayout = this.controller;
					if (menuOpen) {
						open = false;
					}else {
						open = true;
					}
					RichMediaController.setMenuOpen(meLayout, open);
				} else {
					this.controller.hide();
				}
			} else {
				if (menuOpen) {
					RichMediaController meLayout = this.controller;
					if (menuOpen) {
						open = false;
					}else {
						open = true;
					}
					RichMediaController.setMenuOpen(meLayout, open);
				}
			}
		}

		// True whenever controls are enabled, so the tap is consumed even when nothing changed.
		return animated;
	}
}
