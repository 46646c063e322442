package com.altarel.IMP.ui.viewcontroller.firstrun;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altarel.IMP.ui.viewcontroller.ViewController;

/**
 * The base of the pages of the carrier first-run flow. A page makes its view in
 * onCreateView(inflater, container, state), is started when shown (onStart) and may consume the
 * back key (onBackPressed). Its sign-in buttons call signInClickListener; useRealLogin tells which
 * account kind the user picked.
 */
public abstract class FirstRunPageViewController {
    protected View.OnClickListener signInClickListener;
    protected boolean useRealLogin;

    private ViewController host;
    private View contentView;

    /**
     * Makes the page's view inside host's container.
     */
    public final View createView(ViewController host, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.host = host;
        contentView = onCreateView(inflater, container, savedInstanceState);
        return contentView;
    }

    protected abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public final void start() {
        onStart();
    }

    protected void onStart() {
    }

    /**
     * Returns true when the page consumed the back key.
     */
    public boolean onBackPressed() {
        return false;
    }

    public abstract void setVeilVisible(boolean veil);

    public void setSignInClickListener(View.OnClickListener listener) {
        this.signInClickListener = listener;
    }

    public boolean usesRealLogin() {
        return useRealLogin;
    }

    public final View getContentView() {
        return contentView;
    }

    public final Context getContext() {
        return contentView != null ? contentView.getContext() : host.getActivity();
    }

    public final Resources getResources() {
        return getContext().getResources();
    }
}
