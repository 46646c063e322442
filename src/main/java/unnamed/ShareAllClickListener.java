/*
 * Opens a web dialog with the localized URL for key 3 on each click, without the fullscreen back
 * option.
 */
package unnamed;

import android.view.View;

class ShareAllClickListener implements View.OnClickListener {
    ShareAllClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        (new WebDialogFragment()).show(AppUtils.getLocalizedUrl(3), null);
    }

    final SettingsFragment fragment;
}
