package unnamed;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Makes every pager scroll last 250 ms, whatever duration ViewPager requests. Both startScroll
 * overloads ignore the requested duration.
 */
public class TourScroller extends Scroller {

    final TourStep owner;

    public TourScroller(TourStep owner, Context context, Interpolator interpolator) {
        super(context, interpolator);
        this.owner = owner;
    }

    @Override
    public void startScroll(int i, int i2, int i3, int i4) {
        super.startScroll(i, i2, i3, i4, 250);
    }

    @Override
    public void startScroll(int i, int i2, int i3, int i4, int i5) {
        super.startScroll(i, i2, i3, i4, 250);
    }
}
