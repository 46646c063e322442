package unnamed;

import android.app.Activity;
import android.view.View;

/**
 * Shows or hides the system navigation bar of an activity's window, for example after a dialog
 * over Home has closed.
 */
public class NavigationHelper {
    private final Activity activity;

    public NavigationHelper(Activity activity) {
        this.activity = activity;
    }

    public void setVisible(boolean visible) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (visible) {
            flags &= ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        decor.setSystemUiVisibility(flags);
    }
}
