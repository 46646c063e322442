/*
 * A modal view controller that covers the video with a veil inflated from a layout and uses a
 * dark, action-bar-less theme. createVeilController builds it and shows it modally right away.
 * dismissThySelf posts the dismissal to run 10 ms later.
 */
package com.altarel.IMP.activity.video;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;

/**
 * View Controller that displays a veil covering the video. It can dismiss
 * itself after a short delay.
 */
public class VeilViewController extends ViewController {
    /**
     * Constructor.
     */

    public VeilViewController() {

    }

    public static VeilViewController createVeilController() {
        VeilViewController vc = new VeilViewController();
        vc.showModal(null);
        return vc;
    }
    public void dismissThySelf() {
        // A Handler built with no arguments posts to the calling thread's Looper, so this must be
        // called from a thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 10);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.player_veil, container, false);
    }

    @Override
    public int getModalTheme() {
        return R.style.Theme_RPC_Dark_NoActionBar;
    }
}
