/*
 * Moves focus to a view as soon as it is touched.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

class FocusOnTouchListener3 implements View.OnTouchListener {
    FocusOnTouchListener3(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        view.requestFocus();
        // Returning false leaves the touch unconsumed, so the view's normal click handling still
        // runs.
        return false;
    }

    final SettingsFragment fragment;
}
