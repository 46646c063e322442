/*
 * Posted 650 ms after the first large-screen visit, once the content has been laid out; it clicks
 * the source button, which the fragment's onClick turns into opening the source menu.
 */
package unnamed;

import android.widget.TextView;

class PerformClickRunnable implements Runnable
  {  
	final VideoPageFragment fragment;
	
	PerformClickRunnable(VideoPageFragment f)
	{
		fragment = f;
	}
	
	public void run() 
   	{ 
		TextView v = fragment.closeActionMenu();
		v.performClick();
   	}

   }
