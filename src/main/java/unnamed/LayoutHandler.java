/*
 * Handler for a PlayingInfoLayout: message 1 hides the layout and other codes are ignored. detach
 * clears the reference, so messages still queued after that do nothing.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.altarel.IMP.activity.video.PlayingInfoLayout;

public class LayoutHandler extends Handler {
	private PlayingInfoLayout layout;

	public LayoutHandler(PlayingInfoLayout layout) {
		this.layout = layout;
	}

	public void detach() {
		this.layout = null;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
			default: {
				break;
			}
			case 1: {
				if (this.layout == null) break;
				this.layout.hide();
			}
		}
	}
}
