/*
 * Gives focus to the first child of the held layout when it runs, so the layout must have a child
 * at index 0 by then.
 */
package unnamed;

import android.widget.LinearLayout;

class ScrollFocusRunnable implements Runnable {
    ScrollFocusRunnable(SettingsFragment fragment, LinearLayout layout) {
        this.fragment = fragment;
        this.layout = layout;
    }

    @Override
    public void run() {
        this.layout.getChildAt(0).requestFocus();
    }

    final SettingsFragment fragment;
    final LinearLayout layout;
}
