package unnamed;

/**
 * Continues the speed test without a cloud URL, whichever button dismissed the no-cloud dialog.
 */
class SpeedTestDialogListener implements DialogHideListener {

    final SpeedTestController owner;

    SpeedTestDialogListener(SpeedTestController owner) {
        this.owner = owner;
    }

    @Override
    public void onDialogHidden(BaseDialog dialog, int which) {
        this.owner.startWithItem(null);
    }

}
