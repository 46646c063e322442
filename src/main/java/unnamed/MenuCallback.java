package unnamed;

/**
 * Notifies the caller about the menu's activation or its dismissal. The callback is released by
 * the presenter once it has been invoked.
 */
public interface MenuCallback {

   /**
    * Called by the <code>MenuPresenter</code> when the menu is closed.
    * 
    * @param sender
    *           The presenter that showed the menu.
    * @param item
    *           The item that has been selected, or <code>null</code>.
    * @param reason
    *           The reason why the menu has been closed: 0 when an item was activated, 1 when the
    *           menu was dismissed, 2 or 4 when it was left with the left or right D-pad key.
    */
   public void onItemSelected(MenuPresenter sender, MenuItem item, int reason);
}
