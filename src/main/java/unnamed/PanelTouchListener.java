package unnamed;

import android.view.MotionEvent;
import android.view.View;

/**
 * On ACTION_UP, a press held longer than 6000 ms sets LibraryUtils.sourceLoaded and resets
 * selectedRow to 0. It returns true, so the row's click listener does not fire.
 */
class PanelTouchListener implements View.OnTouchListener {
    final SidePanelFragment owner;

    PanelTouchListener(SidePanelFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean handled = false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            long touchTime = event.getEventTime() - event.getDownTime();
            if (touchTime > 6000) {
                LibraryUtils.sourceLoaded = true;
                handled = true;
                owner.selectedRow = 0;
            }
        }
        return handled;
    }
}
