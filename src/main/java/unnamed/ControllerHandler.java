/*
 * Handler that runs the controller's timed actions by message.what: 1 syncs the position and
 * reposts itself every 500 ms, 2 hides the controller, and 3 closes the menu. detach nulls the
 * controller, so messages still queued after that do nothing.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.altarel.IMP.activity.video.RichMediaController;

public class ControllerHandler extends Handler {
	private RichMediaController controller;

	public ControllerHandler(RichMediaController controller) {
		this.controller = controller;
	}

	public void detach() {
		this.controller = null;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
			default: {
				break;
			}
			case 1: {
				if (this.controller != null) {
					if (RichMediaController.getVideoView(this.controller) == null) break;
					RichMediaController.syncPositionExternal(this.controller);
					// The loop stops once the seek bar is held, playback stops or the controller
					// is destroyed; only a newly posted message 1 restarts it.
					if (RichMediaController.isSeekHeld(this.controller) || !RichMediaController.getVideoView(this.controller).isPlaying() || RichMediaController.isDestroyed(this.controller))
						break;
					this.sendMessageDelayed(this.obtainMessage(1), 500);
				}
				break;
			}
			case 2: {
				if (this.controller == null) break;
				this.controller.hide();
				break;
			}
			case 3: {
				if (this.controller == null) break;
				RichMediaController.setMenuOpen(this.controller, false);
			}
		}
	}
}
