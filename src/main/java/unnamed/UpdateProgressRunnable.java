/*
 * Runnable that calls finishSeek on its controller each time it runs.
 */
package unnamed;

import com.altarel.IMP.activity.video.RichMediaController;

public class UpdateProgressRunnable implements Runnable {
	final RichMediaController controller;

	public UpdateProgressRunnable(RichMediaController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		RichMediaController.finishSeek(this.controller);
	}
}
