/*
 * Sends a click on a settings row to handleItemSelected, using the ItemViewHolder2 stored as the
 * view's tag, so each row must carry that tag.
 */
package unnamed;

import android.view.View;

class SettingsRowClickListener implements View.OnClickListener {
    SettingsRowClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        this.fragment.handleItemSelected((ItemViewHolder2)view.getTag());
    }

    final SettingsFragment fragment;
}
