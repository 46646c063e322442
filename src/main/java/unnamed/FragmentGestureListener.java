/*
 * Menu-key receiver that the fragment registers on small screens while it is visible. Key up
 * schedules the source menu through a delayed ShowMenuRunnable when no menu is showing. Key down
 * cancels pending delayed actions first, then dismisses a menu that is already showing.
 */
package unnamed;

class FragmentGestureListener implements KeyEventReceiver
{
	final VideoPageFragment fragment;
	
	FragmentGestureListener(VideoPageFragment f)
	{
		fragment = f;
	}
	
	@Override
	public boolean handleKeyUp(int keyCode)
	{
		if(!fragment.clearPendingItems())
		{
			fragment.postDelayedAction(new ShowMenuRunnable(this));
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean handleKeyDown(int keyCode)
	{
		fragment.cancelDelayedActions();
		
		if(fragment.clearPendingItems())
		{
			fragment.onDialogWillHide();
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean handleKeyShortcut(int keyCode)
	{
		// Every shortcut is reported as handled.
		return true;
	}
}
