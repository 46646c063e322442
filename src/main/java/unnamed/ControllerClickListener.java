/*
 * Click handler shared by several controller buttons that dispatches on view identity. The play or
 * pause button toggles playback, and the volume button opens the menu when the volume control is
 * hidden and closes it when it is showing. Clicks from any other view are ignored.
 */
package unnamed;

import android.view.View;

import com.altarel.IMP.activity.video.RichMediaController;

public class ControllerClickListener implements View.OnClickListener {
	final RichMediaController controller;

	public ControllerClickListener(RichMediaController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View view) {
		if (view == RichMediaController.getPlayButton(this.controller) ||
				view == RichMediaController.getPauseButton(this.controller)) {
			this.controller.togglePlayPause();
		} else if (view == RichMediaController.getVolumeButton(this.controller)) {
			RichMediaController.setMenuOpen(this.controller, !RichMediaController.getVolumeControl(this.controller).isShowing());
		}
	}
}
