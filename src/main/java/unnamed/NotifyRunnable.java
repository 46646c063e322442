/*
 * When run while its view still has a pressed region (not -1) and a click handler, reports a long
 * press at the touch region, then resets both regions to -1.
 */
package unnamed;

class NotifyRunnable
implements Runnable
{
  final MediaItemView owner;
  
  NotifyRunnable(MediaItemView paramMediaItemView)
  {
    this.owner = paramMediaItemView;
  }
  
  @Override
  public void run()
  {
    if ((this.owner.pressedRegion != -1) && (this.owner.clickHandler != null)) {
      this.owner.clickHandler.onItemLongPressed(this.owner, this.owner.touchRegion);
      this.owner.touchRegion = this.owner.pressedRegion = -1; // the finger's lift is no tap
    }
  }
}
