/*
 * Opens a web dialog with the localized URL for key 1 on each click.
 */
package unnamed;

import android.view.View;

class ShareStartClickListener implements View.OnClickListener {
    ShareStartClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        WebDialogFragment dialog = new WebDialogFragment();
        // This is set before show so the dialog opens with the fullscreen back behaviour.
        dialog.setFullscreenBack(true);
        dialog.show(AppUtils.getLocalizedUrl(1), null);
    }

    final SettingsFragment fragment;
}
