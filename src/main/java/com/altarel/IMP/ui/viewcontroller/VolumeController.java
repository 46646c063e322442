/*
 * Keeps at most one volume bar on screen through the static sShown. The first change creates the
 * bar and shows it modally; later changes only restart the hide timer. The receiver's volume is a
 * 0–1 fraction in ChromeController, while the VolumeControl methods the bar calls work in whole
 * percent from 0 to 100.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altarel.IMP.activity.video.VolumeSeekBarControl;

import unnamed.ChromeController;
import unnamed.VolumeControl;

/**
 * The volume of the cast device: the volume keys step it, and a modal volume bar shows it for a few seconds
 * after each change. Pages that track dialogs leave this one out.
 */
public class VolumeController extends ViewController implements VolumeControl {
    private static final int STEP_PERCENT = 5;
    private static final int HIDE_DELAY_MS = 3000;

    /**
     * This is cleared in willDismiss, so the next change after a hide shows a new bar.
     */
    private static VolumeController sShown;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            // Dismissing goes through willDismiss, which clears sShown.
            dismiss();
        }
    };

    public static void showVolumeControl() {
        if (sShown == null) {
            sShown = new VolumeController();
            sShown.showModal(null);
        }
        sShown.scheduleHide();
    }

    public static void volumeUp() {
        changeVolume(STEP_PERCENT);
    }

    public static void volumeDown() {
        changeVolume(-STEP_PERCENT);
    }

    private static void changeVolume(int deltaPercent) {
        // Rounding to whole percent comes before the step is added. A volume of 0.42 raised
        // becomes 47, or 0.47; at 0.98, 103 is clamped to 100, or 1.0.
        int volume = (int) Math.round(ChromeController.getInstance().getVolume() * 100) + deltaPercent;
        ChromeController.getInstance().setReceiverVolume(Math.max(0, Math.min(100, volume)) / 100d);
        showVolumeControl();
    }

    private void scheduleHide() {
        // The pending hide is removed first, so only the most recent change's timer can dismiss
        // the bar.
        mHandler.removeCallbacks(mHide);
        mHandler.postDelayed(mHide, HIDE_DELAY_MS);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        VolumeSeekBarControl volumeBar = new VolumeSeekBarControl(inflater.getContext());
        // The bar reads and sets the volume through this controller's VolumeControl methods.
        volumeBar.setAudioManagerOverride(this);
        return volumeBar;
    }

    @Override
    protected void willDismiss(int result) {
        mHandler.removeCallbacks(mHide);
        // The identity check keeps an older bar's dismissal from clearing a newer one.
        if (sShown == this) {
            sShown = null;
        }
        super.willDismiss(result);
    }

    @Override
    public int getVolume() {
        return (int) Math.round(ChromeController.getInstance().getVolume() * 100);
    }

    @Override
    public void setVolume(int volume) {
        ChromeController.getInstance().setReceiverVolume(volume / 100d);
        // Moving the bar keeps it on screen for another full delay.
        scheduleHide();
    }

    @Override
    public int getMaxVolume() {
        return 100;
    }
}
