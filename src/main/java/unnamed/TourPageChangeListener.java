package unnamed;

import android.support.v4.view.ViewPager;

/**
 * Keeps the tour's buttons and indicators on the page the pager settles on.
 */
public class TourPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    private final TourStep owner;

    public TourPageChangeListener(TourStep owner) {
        this.owner = owner;
    }

    @Override
    public void onPageSelected(int position) {
        owner.showPage(position);
    }
}
