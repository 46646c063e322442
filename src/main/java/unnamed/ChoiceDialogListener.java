/*
 * Applies a choice from a bitrate dialog by updating the row subtitle and passing the chosen
 * realoneBitrates entry to setMaxBitrate with 8; button 0 changes nothing.
 */
package unnamed;

class ChoiceDialogListener implements DialogHideListener {
    ChoiceDialogListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDialogHidden(BaseDialog dialog, int button) {
        if (button != 0) {
            // Buttons are numbered from 1000, so button 1002 picks realoneBitrates[2].
            this.fragment.setRealoneQualityText(this.fragment.getVideoQualitySubtitle(this.fragment.realoneBitrates[button - 1000]));
            MediaDevice.setMaxBitrate(8, this.fragment.realoneBitrates[button - 1000]);
        }

    }

    final SettingsFragment fragment;
}
