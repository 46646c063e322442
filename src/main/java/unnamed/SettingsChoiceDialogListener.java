/*
 * Applies a dialog choice to uploads by updating the row text and passing the chosen
 * uploadProfiles entry to TranscodingUpload.setProfile; button 0 changes nothing.
 */
package unnamed;

class SettingsChoiceDialogListener implements DialogHideListener {
    SettingsChoiceDialogListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDialogHidden(BaseDialog dialog, int button) {
        if (button != 0) {
            // Buttons are numbered from 1000, so button 1001 picks uploadProfiles[1].
            this.fragment.setUploadQualityText(this.fragment.getUploadProfileTitle(this.fragment.uploadProfiles[button - 1000]));
            TranscodingUpload.setProfile(this.fragment.uploadProfiles[button - 1000]);
        }

    }

    final SettingsFragment fragment;
}
