/*
 * Swaps the icon on the share or upload button as a press starts and ends: the highlight drawable
 * on press, and the normal drawable on release, cancel or outside touch.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

/**
 * Toggles visual aspects of buttons overlayed on the video
 */
class ButtonTouchListener implements View.OnTouchListener {

    final VideoPlayerController controller;

    ButtonTouchListener(final VideoPlayerController aController) {
        this.controller = aController;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_MOVE is listed so it changes nothing, and any other action falls through the
        // switch untouched.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Any view other than shareButton is treated as the upload button.
                if (v == controller.shareButton) {
                    controller.toggleUploadButton(controller.shareButton, controller.shareIconHighlight);
                } else {
                    controller.toggleUploadButton(controller.uploadButton, controller.uploadIconHighlight);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE: {
                if (v == controller.shareButton) {
                    controller.toggleUploadButton(controller.shareButton, controller.shareIconNormal);
                } else {
                    controller.toggleUploadButton(controller.uploadButton, controller.uploadIconNormal);
                }
                break;
            }
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still runs
        // after the icon swap.
        return false;
    }

}
