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

    /** The given hide listener as a DialogCallback (itself when it is one; null stays null). */
    static DialogCallback of(final DialogHideListener listener) {
        if (listener == null || listener instanceof DialogCallback) {
            return (DialogCallback) listener;
        }
        return (dialog, resultCode) -> listener.onDialogHidden(dialog, resultCode);
    }
}
