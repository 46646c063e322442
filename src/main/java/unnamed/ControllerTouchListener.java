/*
 * Touch handler that consumes only an ACTION_UP arriving more than 4000 ms after its down time.
 * For that release it asks a registered listener to show through onShowRequested. It returns false
 * for every other event, leaving those events to other handlers.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.altarel.IMP.activity.video.RichMediaController;

public class ControllerTouchListener implements View.OnTouchListener {
	final RichMediaController controller;

	public ControllerTouchListener(RichMediaController controller) {
		this.controller = controller;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		boolean handled = true;
		if (motionEvent.getAction() == MotionEvent.ACTION_UP && motionEvent.getEventTime() - motionEvent.getDownTime() > 4000) {
			if (RichMediaController.getMediaControllerListener(controller) != null) {
				RichMediaController.getMediaControllerListener(controller).onShowRequested();
			}
		}else {
			handled = false;
		}
		return handled;
	}
}
