package unnamed;

import android.view.KeyEvent;

/**
 * A page that handles the keys the activity hands on to it, and tells whether leaving it with
 * the back key is allowed now.
 */
public interface BackHandler {
    boolean onKeyPressed(int keyCode, KeyEvent event);

    boolean onKeyReleased(int keyCode, KeyEvent event);

    boolean isBackAllowed();
}
