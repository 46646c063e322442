/*
 * Key handler for tab 1, which onVisible registers in slot 1 on small screens only. Key-up posts a
 * delayed menu open when tab 1 is showing and facebookPresenter is null. Key-down first cancels
 * pending delayed actions and then dismisses an open menu. The shortcut check returns true exactly
 * when key-up would post.
 */
package unnamed;

class FacebookTabListener implements KeyEventReceiver {
   final WebVideoHomeFragment owner;

   FacebookTabListener(WebVideoHomeFragment that) {
      owner = that;
   }

   @Override
   public boolean handleKeyUp(int keyCode) {
      if (1 == owner.currentTab && owner.facebookPresenter == null) {
         owner.postDelayedAction(new FacebookLoadRunnable(this));

         return true;
      }
      return false;
   }

   @Override
   public boolean handleKeyDown(int keyCode) {
      // This cancels before the tab check, so any key-down drops a pending open, even one that
      // does not dismiss a menu.
      owner.cancelDelayedActions();
      if (1 == owner.currentTab && owner.facebookPresenter != null) {
         owner.loadPendingItems();
         return true;
      }
      return false;
   }

   @Override
   public boolean handleKeyShortcut(int keyCode) {
      return 1 == owner.currentTab && owner.facebookPresenter == null;
   }
}
