/*
 * Lets a VideoPlayerFragment close itself through finishWithResult when the back key is released.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;

/*** finishes the player when the back key is released ***/
class BackKeyListener implements View.OnKeyListener {

    final VideoPlayerFragment owner;

    BackKeyListener(VideoPlayerFragment videoPlayerFragment) {
        owner = videoPlayerFragment;
    }

    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    owner.finishWithResult();
                    break;
                }
            // A back key-down event falls through to here, so only the release is consumed. Every
            // other key returns false and is left to other handlers.
            default:
                result = false;
        }

        return result;
    }
}
