/*
 * Click handler for the controller's menu button that logs the click and opens the menu through
 * the controller's own setMenuOpen(true).
 */
package unnamed;

import android.view.View;

import com.altarel.IMP.activity.video.RichMediaController;

public class MenuClickListener implements View.OnClickListener {
	final RichMediaController controller;

	public MenuClickListener(RichMediaController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View view) {
		AppLog.debug("RP-VideoPlayer", "Media controller menu button click.");
		this.controller.setMenuOpen(true);
	}
}
