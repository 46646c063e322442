/*
 * Runnable that commits a pending seek on its RichMediaController when run, but skips the call
 * once the controller reports itself destroyed.
 */
package unnamed;

import com.altarel.IMP.activity.video.RichMediaController;

public class AutoHideRunnable implements Runnable {
	final RichMediaController controller;

	public AutoHideRunnable(RichMediaController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		if (!RichMediaController.isDestroyed(this.controller)) {
			RichMediaController.commitSeekExternal(this.controller);
		}
	}
}
