package com.altarel.IMP.ui.viewcontroller;

import android.view.View;

/**
 * Fades views in and out: a fade-in makes the view visible from transparent, a fade-out ends
 * with the view GONE. A duration of 0 changes the visibility at once.
 */
public final class ViewAnimator {
    private ViewAnimator() {
    }

    public static void fadeIn(View view, long duration) {
        view.animate().cancel();
        if (duration <= 0) {
            view.setAlpha(1f);
            view.setVisibility(View.VISIBLE);
            return;
        }
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(1f).setDuration(duration).setListener(null);
    }

    public static void fadeOut(final View view, long duration) {
        view.animate().cancel();
        if (duration <= 0) {
            view.setVisibility(View.GONE);
            return;
        }
        view.animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        });
    }
}
