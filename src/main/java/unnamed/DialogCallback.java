package unnamed;

/**
 * Hide listener of a Dialog2. It is a DialogHideListener, so Dialog2 hands it to BaseDialog's
 * showDialog. An implementation answers one of the two forms; the other hands on to it.
 */
public interface DialogCallback extends DialogHideListener {
    default void onDialogHidden(Dialog2 dialog, int resultCode) {
        onDialogHidden((BaseDialog) dialog, resultCode);
    }

    @Override
    default void onDialogHidden(BaseDialog dialog, int resultCode) {
        onDialogHidden((Dialog2) dialog, resultCode);
    }

    /** The given hide listener as a DialogCallback (itself when it is one; null stays null). */
    static DialogCallback of(final DialogHideListener listener) {
        if (listener == null || listener instanceof DialogCallback) {
            return (DialogCallback) listener;
        }
        return new DialogCallback() {
            @Override
            public void onDialogHidden(BaseDialog dialog, int resultCode) {
                listener.onDialogHidden(dialog, resultCode);
            }
        };
    }
}
