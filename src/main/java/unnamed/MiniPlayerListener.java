package unnamed;

/**
 * Told how the mini player popup closed: with no choice, or with "Play" or "Disconnect"; playLocal
 * asks for playback to go on on the phone.
 */
public interface MiniPlayerListener {
    void onMiniPlayerClosed(MiniPlayerPopup popup, boolean closedWithoutChoice, String selectedItem, boolean playLocal);
}
