/*
 * Menu callback that deselects the menu button on every selection. For the item with id 34756 it
 * toggles fill-screen zoom and shows a double-tap hint message. It then forwards any non-null item
 * to a registered listener's onGesture.
 */
package unnamed;

import com.altarel.IMP.activity.video.RichMediaController;
import com.altarel.RealPlayerCloud.R;

public class ZoomTapListener implements MenuCallback {
	final RichMediaController controller;

	public ZoomTapListener(RichMediaController controller) {
		this.controller = controller;
	}

	@Override
	public void onItemSelected(MenuPresenter menuPresenter, MenuItem item, int position) {
		RichMediaController.getMenuButton(this.controller).setSelected(false);
		if(item != null) {
			if (item.getId() == 34756) {
				VideoZoomController zoomController = RichMediaController.getVideoView(this.controller).getVideoViewZoomController();
				if (zoomController != null && zoomController.isSizeSet()) {
					try {
						zoomController.useFullScreen(!zoomController.isFillScreen());
					}
					catch (ZoomException e) {
						AppLog.error("RP-VideoPlayer", "Exception on double tap", e);
					}
				}
				// The hint is shown even when the zoom controller is missing or unsized and
				// nothing was toggled.
				InterruptionNotifier.getInstance().showMessageRes(R.string.videoplayer_message_doubletap);
			}
			if (RichMediaController.getMediaControllerListener(this.controller) != null) {
				RichMediaController.getMediaControllerListener(this.controller).onGesture(menuPresenter, item);
			}
		}
	}
}
