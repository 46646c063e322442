/*
 * Scroller put into the tour's ViewPager that makes every scroll last 250 ms, whatever duration
 * the caller asks for.
 */
package unnamed;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class TourScroller extends Scroller {

    final TourStep owner;

    public TourScroller(TourStep owner, Context context, Interpolator interpolator) {
        super(context, interpolator);
        this.owner = owner;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        // The four-argument form gets 250 ms as well, instead of Scroller's default duration.
        super.startScroll(startX, startY, dx, dy, 250);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The requested duration is ignored.
        super.startScroll(startX, startY, dx, dy, 250);
    }
}
