/*
 * Delayed action that ChannelsTabListener posts on key-up; it opens the channels picker through
 * canShowSearch.
 */
package unnamed;

class ChannelsLoadRunnable implements Runnable {
   final ChannelsTabListener owner;

   ChannelsLoadRunnable(ChannelsTabListener that) {
      owner = that;
   }

   @Override
   public void run() {
      owner.owner.canShowSearch();
   }
}
