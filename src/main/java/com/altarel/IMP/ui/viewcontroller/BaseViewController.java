package com.altarel.IMP.ui.viewcontroller;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.altarel.IMP.ui.view.ViewListener;

/**
 * The base of the modal controllers of the older share flows: the subclass makes its view in
 * createView, hears when it becomes visible or hidden (onVisibilityChanged), when it is shown and
 * hidden as a dialog (onDialogShown / onDialogHidden), and gets the chance to put the screen
 * orientation back when its view goes (restoreOrientation). dismissWithResult closes it and hands
 * the result to the completion handler set with setCompletionHandler. A controller that is a
 * ViewListener handles the back key itself.
 */
public abstract class BaseViewController extends ViewController {
    private Object completionHandler;

    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        onVisibilityChanged(View.VISIBLE);
    }

    @Override
    protected void onHidden() {
        super.onHidden();
        onVisibilityChanged(View.GONE);
    }

    protected void onVisibilityChanged(int visibility) {
    }

    @Override
    public void showModal(PresentationCompletionHandler handler) {
        super.showModal(handler);
        onDialogShown();
    }

    @Override
    protected void willDismiss(int result) {
        super.willDismiss(result);
        onDialogHidden();
    }

    protected void onDialogShown() {
    }

    protected void onDialogHidden() {
    }

    /**
     * Puts back the screen orientation the controller changed; called when its view goes.
     */
    protected void restoreOrientation() {
    }

    @Override
    public void onDestroyView() {
        restoreOrientation();
        super.onDestroyView();
    }

    /**
     * The handler that dismissWithResult hands the result to.
     */
    public void setCompletionHandler(Object completionHandler) {
        this.completionHandler = completionHandler;
    }

    public Object getCompletionHandler() {
        return completionHandler;
    }

    public void dismissWithResult(int result) {
        Object handler = completionHandler;
        completionHandler = null;
        if (handler instanceof PresentationCompletionHandler) {
            ((PresentationCompletionHandler) handler).viewControllerDidFinishPresentation(this, result);
        }
        dismiss(result);
    }

    /**
     * True when the hosting activity's window is full screen.
     */
    protected boolean isInFullscreenActivity() {
        return getActivity() != null && getActivity().getWindow() != null
                && (getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Override
    public boolean onBackKeyPressed() {
        if (this instanceof ViewListener) {
            ViewListener listener = (ViewListener) this;
            if (listener.isBackKeyEvent(KeyEvent.KEYCODE_BACK, null)) {
                return listener.onBackKey(KeyEvent.KEYCODE_BACK, null);
            }
        }
        return super.onBackKeyPressed();
    }
}
