package unnamed;

/**
 * Receives a yes/no answer, such as the one a ConfirmPopup asks for.
 */
public interface BooleanCallback {
    void onStateChanged(boolean confirm);
}
