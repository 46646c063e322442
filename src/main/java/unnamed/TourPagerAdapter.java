/*
 * Supplies the tour pager with one page per PageIndicator; each page's view doubles as its key, so
 * instantiateItem returns it, isViewFromObject matches it by identity, and destroyItem removes it.
 */
package unnamed;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * The tour pager's pages, one view per PageIndicator.
 */
public class TourPagerAdapter extends PagerAdapter {
    private final PageIndicator[] pages;

    public TourPagerAdapter(PageIndicator[] pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The adapter keeps no views of its own; it asks this position's indicator for one each
        // time the pager instantiates it.
        View view = pages[position].createView(container.getContext());
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
