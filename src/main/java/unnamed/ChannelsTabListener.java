/*
 * Key handler for tab 0, which onVisible registers in slot 0 on small screens only. Key-up posts a
 * delayed picker open when tab 0 is showing and no picker is open. Key-down first cancels any
 * pending delayed action and then dismisses an open picker. The shortcut check returns true in the
 * same case where key-up would post.
 */
package unnamed;

class ChannelsTabListener implements KeyEventReceiver {
   final WebVideoHomeFragment owner;

   ChannelsTabListener(WebVideoHomeFragment that) {
      owner = that;
   }

   @Override
   public boolean handleKeyUp(int keyCode) {
      if (owner.currentTab == 0 && owner.channelsPresenter == null) {
         owner.postDelayedAction(new ChannelsLoadRunnable(this));

         return true;
      }
      return false;
   }

   @Override
   public boolean handleKeyDown(int keyCode) {
      // Cancelling first means a press that follows a key-up never also runs the delayed open it
      // posted.
      owner.cancelDelayedActions();
      if (owner.currentTab == 0 && owner.channelsPresenter != null) {
         owner.onDialogWillHide();
         return true;
      }
      return false;
   }

   @Override
   public boolean handleKeyShortcut(int keyCode) {
      return owner.currentTab == 0 && owner.channelsPresenter == null;
   }
}
