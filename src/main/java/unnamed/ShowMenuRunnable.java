/*
 * Delayed key-up action that asks the listener's fragment to show the source menu; nothing happens
 * if one is already open.
 */
package unnamed;

class ShowMenuRunnable implements Runnable
{
	final FragmentGestureListener listener;
	
	ShowMenuRunnable(FragmentGestureListener l)
	{
		listener = l;
	}
	
	public void run()
	{
		listener.fragment.canShowSearch();
	}
}
