/*
 * Hosts a stack of BaseDialog screens inside one dialog and shows the top one in containerId
 * through fragment transactions. pushFragment, popFragment and popToRoot update the stack,
 * currentFragment and each dialog's parent link, then call showFragment when a FragmentManager is
 * present; before any transaction has run, onVisible shows the stack top itself. Key events, back
 * handling, onHidden and onDetached are passed on to the current or stacked dialogs.
 */
package unnamed;

import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.altarel.RealPlayerCloud.R;

import java.util.Stack;

public class NavigationFragment extends BaseDialog
{
	/**
	 * Index 0 is the root; after each push or pop the top equals currentFragment.
	 */
	private Stack<BaseDialog> backStack = new Stack<BaseDialog>();
	private BaseDialog currentFragment;
	private Drawable background;
	/**
	 * Only the value 1 selects slide animations in showFragment; any other value replaces without
	 * animation.
	 */
	private int animationType = 1;

	/**
	 * Set by showFragment; onVisible uses it to tell a first display from one where a transaction
	 * was already committed.
	 */
	private boolean transitioning;

	@Override
	public View createContentView(LayoutInflater inflater, Context context, Bundle savedInstanceState)
	{
		View view = new View(context);
		
		// Falls back to the bkg_content drawable when setBackground was not called before the view
		// was created.
		view.setBackgroundDrawable(this.background != null ? this.background : 
			getResources().getDrawable(R.drawable.bkg_content));
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, 0);

		view.setLayoutParams(params);
		
		return view;
	}
	
	public void setBackground(Drawable background)
	{
		this.background = background;
	}
	
	public void pushFragment(BaseDialog fragment, boolean animate)
	{
		pushFragmentWithOptions(fragment, animate, false);
	}
	
	public void pushFragmentWithOptions(BaseDialog fragment, boolean animate, boolean clearStack)
	{
		// Old entries lose their parent link before the stack is emptied, so they no longer point
		// at this dialog.
		if (clearStack)
		{
			for (BaseDialog backStackDialog : backStack)
			{
				backStackDialog.setParentDialog(null);
			}
			backStack.clear();
		}

		backStack.push(fragment);
		currentFragment = fragment;
		
		fragment.setParentDialog(this);

		// Without a FragmentManager the stack still changes, and onVisible displays the top once
		// attached.
		if (getFragmentManager() != null)
		{
			showFragment(fragment, true, animate);
		}
	}
	@Override
	public boolean onKeyPressed(int keyCode, KeyEvent event)
	{
		return currentFragment == null ? false : currentFragment.onKeyPressed(keyCode, event);
	}
	
	public boolean popFragment(boolean animate)
	{
		int n = backStack.size();
		// The root is never popped: with one entry this returns false so the caller can handle
		// back itself.
		if (n > 1)
		{
			if (currentFragment != null)
			{
				currentFragment.setParentDialog(null);
			}
			
			// Read before pop so that previous is the new top; for example a stack [A, B, C]
			// becomes [A, B] and B is shown with the reverse slide.
			BaseDialog previous = backStack.elementAt(n - 2);
			backStack.pop();
			
			currentFragment = previous;
			
			if (getFragmentManager() != null)
			{
				showFragment(previous, false, animate);
			}
			
			return true;
		}
		
		return false;
	}
	
	public void popToRoot(boolean animate)
	{
		if (backStack.size() > 1)
		{
			// Every entry, the root included, loses its parent; then only the root is linked back.
			for (BaseDialog backStackDialog : backStack)
			{
				backStackDialog.setParentDialog(null);
			}
			
			BaseDialog rootDialog = backStack.get(0);
			
			rootDialog.setParentDialog(this);
			
			backStack.clear();
			backStack.push(rootDialog);
			
			currentFragment = rootDialog;
			
			if (getFragmentManager() != null)
			{
				showFragment(rootDialog, false, animate);
			}
		}
	}
	
	@Override
	public boolean onKeyReleased(int keyCode, KeyEvent event)
	{
		return currentFragment == null ? false : currentFragment.onKeyReleased(keyCode, event);
	}
	
	@Override
	protected void onVisible()
	{
		if (!backStack.isEmpty())
		{
			if (!transitioning)
			{
				BaseDialog fragment = backStack.peek();
				
				if (getFragmentManager() != null)
				{
					showFragment(fragment, true, false);
				}
			}
			else if (currentFragment != null)
			{
				currentFragment.onVisible();
			}
		}
	}
	
	public BaseDialog onResume2()
	{
		return currentFragment;
	}
	
	@Override
	protected void onDetached()
	{
		if (!backStack.isEmpty())
		{
			for (BaseDialog backStackDialog : backStack)
			{
				backStackDialog.onDetached();
			}
			
			backStack.clear();
		}
	}
	
	@Override
	protected void onHidden()
	{
		if (currentFragment != null)
		{
			currentFragment.onHidden();
		}
	}
	
	private void showFragment(BaseDialog fragment, boolean push, boolean animate)
	{
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		
		transitioning = true;
		
		if (animate)
		{
			switch (animationType)
			{
			case 1:
				int anim1, anim2;
				
				// A push slides the new screen in from the right; pops and popToRoot use the
				// mirrored slide.
				if (push)
				{
					anim1 = R.animator.slide_right_to_center;
					anim2 = R.animator.slide_center_to_left;
				}
				else
				{
					anim1 = R.animator.slide_left_to_center;
					anim2 = R.animator.slide_center_to_right;
				}
				
				transaction.setCustomAnimations(anim1, anim2);
				break;
			}
		}
		
		transaction.replace(containerId, fragment);

		// commitAllowingStateLoss lets the transaction commit even after the host's state was
		// saved, at the cost of the change not being restored with that state.
		transaction.commitAllowingStateLoss();
	}
	
	@Override
	public boolean isBackAllowed()
	{
		// If the current dialog allows back this returns true; otherwise it pops with animation
		// and returns whether a pop happened, so a refusing dialog at the root yields false.
		return currentFragment == null ? false : (currentFragment.isBackAllowed() ? true : popFragment(true));
	}
}
