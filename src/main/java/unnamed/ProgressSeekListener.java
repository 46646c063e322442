/*
 * Seek bar listener that turns user drags into scrubbing on the controller. Starting a drag marks
 * the seek as held and begins a seek, each user progress change scrubs to the matching position,
 * and stopping releases the hold and commits. The held flag is what stops ControllerHandler's 500
 * ms position loop during the drag.
 */
package unnamed;

import android.widget.SeekBar;

import com.altarel.IMP.activity.video.RichMediaController;

public class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
	final RichMediaController controller;

	public ProgressSeekListener(RichMediaController controller) {
		this.controller = controller;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (!fromUser || RichMediaController.getSeekBar(this.controller) == null || !RichMediaController.isControlsEnabled(this.controller)) {
			return;
		}
		AppLog.verbose("RP-VideoPlayer", "mediacontroller: onProgressChanged");
		// The product is computed in long so that duration times progress cannot overflow int;
		// e.g. a 600000 ms duration at progress 250 of max 1000 scrubs to 150000 ms.
		int pos = (int)((long)RichMediaController.getMediaDuration(this.controller) * (long)progress / (long)seekBar.getMax());
		RichMediaController.scrubTo(this.controller, pos);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (RichMediaController.isControlsEnabled(this.controller) && !RichMediaController.isSeeking(this.controller)) {
			AppLog.verbose("RP-VideoPlayer", new StringBuffer().append("mediacontroller: onStartTrackingTouch(isScrubbingEnabled=").append(RichMediaController.isScrubbingEnabled(this.controller)).append(")").toString());
			RichMediaController.setSeekHeld(this.controller, true);
			RichMediaController.beginSeekExternal(this.controller);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (RichMediaController.isControlsEnabled(this.controller)) {
			AppLog.verbose("RP-VideoPlayer", "mediacontroller: onStopTrackingTouch");
			RichMediaController.setSeekHeld(this.controller, false);
			RichMediaController.commitSeekExternal(this.controller);
		}
	}
}
