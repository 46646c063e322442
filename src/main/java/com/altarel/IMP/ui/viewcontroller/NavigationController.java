/*
 * Keeps a stack of child view controllers and shows the top one by replacing its own FrameLayout
 * content through a fragment transaction. Push and pop update the stack, topViewController and
 * parent links, then call performTransition if a fragment manager is attached. Without one, the
 * first transition waits until onStart or onHiddenChanged finds hasPerformedTransition still
 * false. Back, key, start, stop and hidden events go to the top controller, and an unconsumed back
 * press pops one level.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.altarel.RealPlayerCloud.R;

import java.util.Stack;

public class NavigationController extends ViewController {

    public interface NavigationListener {
        public void onViewControllerChanged(NavigationController navigationController,
                                            ViewController viewController, boolean bAnimated);
    }

    /**
     * Index 0 is the root; after each push or pop, the top of the stack is topViewController.
     */
    private Stack<ViewController> viewControllerStack;
    private ViewController topViewController;
    /**
     * Mode 1 turns on the slide animations in performTransition; only the constructor sets it.
     */
    private int transitionMode;
    private Drawable defaultBackground;
    /**
     * Stays false until the first transaction, so onStart or onHiddenChanged can show the stack
     * top once a fragment manager exists.
     */
    private boolean hasPerformedTransition;
    private NavigationListener listener;

    public NavigationController() {
        viewControllerStack = new Stack<ViewController>();
        transitionMode = 1;
    }

    public void setListener(NavigationListener listener) {
        this.listener = listener;
    }

    public NavigationListener getListener() {
        return (listener);
    }

    public ViewController getRootViewController() {
        // Falls back to topViewController when the stack is empty.
        return (viewControllerStack.isEmpty() ? topViewController : viewControllerStack.elementAt(0));
    }

    public ViewController getTopViewController() {
        return (topViewController);
    }

    @Override
    public boolean onBackKeyPressed() {
        boolean isConsumed = false;

        if (topViewController != null) {
            isConsumed = topViewController.onBackKeyPressed();

            if (!isConsumed) {
                // popTopViewController returns false at the root, so at the root the back press
                // goes unconsumed.
                isConsumed = popTopViewController(true);
            }
        }

        return (isConsumed);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(getActivity());
        // Uses the light theme background unless a default background was assigned.
        Drawable background = (defaultBackground == null ? getResources().getDrawable(R.color.theme_light_background) : defaultBackground);

        view.setBackgroundDrawable(background);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));

        return (view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        viewControllerStack.clear();
        topViewController = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hasPerformedTransition && !viewControllerStack.isEmpty()) {
            ViewController viewController = viewControllerStack.peek();

            if (this.getFragmentManager() != null) {
                performTransition(viewController, true, false);
            }
        }
        else if (topViewController != null) {
            topViewController.onHiddenChanged(hidden);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return (topViewController != null && topViewController.onKeyDown(keyCode, event));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return (topViewController != null && topViewController.onKeyUp(keyCode, event));
    }

    @Override
    public void onStart() {
        super.onStart();

        if (viewControllerStack.isEmpty()) {
            return;
        }

        if (!hasPerformedTransition) {
            ViewController viewController = viewControllerStack.peek();

            if (this.getFragmentManager() != null) {
                performTransition(viewController, true, false);
            }
        }
        else if (topViewController != null) {
            topViewController.onStart();
        }
    }

    @Override
    public void onStop() {
        if (topViewController != null) {
            topViewController.onStop();
        }

        super.onStop();
    }

    /**
     * Pops every entry above index 0 and detaches each one; with 4 entries, 3 are popped. Then it
     * shows the root with a backward transition. Does nothing with 0 or 1 entries.
     */
    public void popToRootViewController(boolean bAnimated) {
        int viewControllerCount = viewControllerStack.size();

        if (viewControllerCount <= 1) {
            return;
        }

        for (int i = 1; i < viewControllerCount; i++) {
            viewControllerStack.pop().setParentViewController(null);
        }

        topViewController = viewControllerStack.peek();
        if (this.getFragmentManager() != null) {
            performTransition(topViewController, false, bAnimated);
        }
    }

    public boolean popTopViewController(boolean bAnimated) {
        int viewControllerCount = viewControllerStack.size();

        // The root is never popped.
        if (viewControllerCount <= 1) {
            return (false);
        }

        if (topViewController != null) {
            topViewController.setParentViewController(null);
        }

        // Reads the new top before popping, so the index refers to the stack before it shrinks.
        ViewController viewController = viewControllerStack.elementAt(viewControllerCount - 2);

        viewControllerStack.pop();
        topViewController = viewController;

        if (this.getFragmentManager() != null) {
            performTransition(viewController, false, bAnimated);
        }
        return (true);
    }

    public void pushViewController(ViewController viewController, boolean bAnimated) {
        pushViewControllerInternal(viewController, bAnimated, false);
    }

    /**
     * With bReset, every stacked controller is detached and the stack cleared first, so the pushed
     * controller becomes the root.
     */
    public void pushViewControllerInternal(ViewController viewController, boolean bAnimated, boolean bReset) {
        if (bReset) {
            for (ViewController viewController1st : viewControllerStack) {
                viewController1st.setParentViewController(null);
            }

            viewControllerStack.clear();
        }

        viewControllerStack.push(viewController);
        topViewController = viewController;
        viewController.setParentViewController(this);

        if (this.getFragmentManager() != null) {
            performTransition(viewController, true, bAnimated);
        }
    }

    /**
     * Tells the listener before building the transaction. Slides run only when animated and mode
     * is 1: forward uses slide_in_right and slide_left, backward uses slide_right and
     * slide_out_right. commitAllowingStateLoss lets the commit go through after state has been
     * saved, where commit would throw.
     */
    private void performTransition(ViewController viewController, boolean bForward, boolean bAnimated) {
        if (listener != null) {
            listener.onViewControllerChanged(this, viewController, bAnimated);
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        hasPerformedTransition = true;

        if (bAnimated && transitionMode == 1) {
            int enter = (bForward ? R.anim.slide_in_right : R.anim.slide_right);
            int exit = (bForward ? R.anim.slide_left : R.anim.slide_out_right);

            transaction.setCustomAnimations(enter, exit);
        }

        transaction.replace(getView().getId(), viewController);
        transaction.commitAllowingStateLoss();
    }
}
