package unnamed;

/**
 * Hide listener of a Dialog2. It is a DialogHideListener, so Dialog2 hands it to BaseDialog's
 * showDialog.
 */
public interface DialogCallback extends DialogHideListener {
    void onDialogHidden(Dialog2 dialog, int resultCode);

    @Override
    default void onDialogHidden(BaseDialog dialog, int resultCode) {
        onDialogHidden((Dialog2) dialog, resultCode);
    }
}
