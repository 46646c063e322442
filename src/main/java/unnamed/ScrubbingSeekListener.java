/*
 * Seek bar listener that keeps the controller overlay up while the bar is dragged. Starting a drag
 * sets the overlay timeout to 3600000 ms and the volume timeout to 0. Stopping restores both from
 * the values the controller's getters return. Progress changes are ignored here.
 */
package unnamed;

import android.widget.SeekBar;

import com.altarel.IMP.activity.video.RichMediaController;

public class ScrubbingSeekListener implements SeekBar.OnSeekBarChangeListener {
	final RichMediaController controller;

	public ScrubbingSeekListener(RichMediaController controller) {
		this.controller = controller;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (RichMediaController.isControlsEnabled(this.controller)) {
			RichMediaController.setOverlayTimeout(this.controller, 3600000);
			RichMediaController.setVolumeTimeout(this.controller, 0);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (RichMediaController.isControlsEnabled(this.controller)) {
			RichMediaController.setOverlayTimeout(this.controller, RichMediaController.getOverlayTimeout(this.controller));
			RichMediaController.setVolumeTimeout(this.controller, RichMediaController.getVolumeTimeout(this.controller));
		}
	}
}
