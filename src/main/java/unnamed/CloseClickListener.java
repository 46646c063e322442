/*
 * Click handler that closes the controller's menu, then asks a registered listener to hide through
 * onHideRequested; the menu is closed even when no listener is set.
 */
package unnamed;

import android.view.View;

import com.altarel.IMP.activity.video.RichMediaController;

public class CloseClickListener implements View.OnClickListener {
	final RichMediaController controller;

	public CloseClickListener(RichMediaController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View view) {
		RichMediaController.setMenuOpen(this.controller, false);
		if (RichMediaController.getMediaControllerListener(this.controller) != null) {
			RichMediaController.getMediaControllerListener(this.controller).onHideRequested();
		}
	}
}
