/*
 * Applies a choice from a bitrate dialog by updating the row subtitle and passing the chosen
 * pcBitrates entry to setMaxBitrate with 4; button 0 changes nothing.
 */
package unnamed;

class ChoiceDialogSecondListener implements DialogHideListener {
    ChoiceDialogSecondListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDialogHidden(BaseDialog dialog, int button) {
        if (button != 0) {
            // Buttons are numbered from 1000, so button 1001 picks pcBitrates[1].
            this.fragment.setPcQualityText(this.fragment.getVideoQualitySubtitle(this.fragment.pcBitrates[button - 1000]));
            MediaDevice.setMaxBitrate(4, this.fragment.pcBitrates[button - 1000]);
        }

    }

    final SettingsFragment fragment;
}
