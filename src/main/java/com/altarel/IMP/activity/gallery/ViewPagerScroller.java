package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * The scroller the gallery puts into its ViewPager: it uses the given interpolator and settles a page in a
 * fixed time, whatever the distance.
 */
public class ViewPagerScroller extends Scroller {
    private static final int SCROLL_DURATION_MS = 400;

    public ViewPagerScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, SCROLL_DURATION_MS);
    }
}
