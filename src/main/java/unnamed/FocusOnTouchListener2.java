/*
 * Touch listener for subtitle rows that moves focus to the touched row and returns false, so the
 * event is not consumed and the row's click listener still fires.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

class FocusOnTouchListener2 implements View.OnTouchListener {
    final SubtitleSelectionDialog dialog;

    FocusOnTouchListener2(SubtitleSelectionDialog dialog) {
        this.dialog = dialog;
    }

    public boolean onTouch(View view, MotionEvent event) {
        view.requestFocus();
        return false;
    }
}
