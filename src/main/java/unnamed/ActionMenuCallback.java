package unnamed;

/**
 * Told when the video page's source menu (ActionMenu2) closes.
 */
public interface ActionMenuCallback {

    /**
     * @param menu      The closed menu; its source type and device are the chosen ones.
     * @param cancelled True when the menu closed without a new source.
     * @param mode      How it closed (MenuCallback's reason): 0 chosen, 1 dismissed, 2 or 4 left
     *                  with the left or right D-pad key.
     */
    void onMenuDismissed(ActionMenu2 menu, boolean cancelled, int mode);
}
