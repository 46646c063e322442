/*
 * Sends a click on the sub-menu back button to expandActionController, which pops the fragment off
 * its navigation parent.
 */
package unnamed;

import android.view.View;

class BackClickListener implements View.OnClickListener {
    final SubMenuFragment fragment;

    BackClickListener(SubMenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.expandActionController();
    }
}
