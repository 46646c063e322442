/*
 * While the drawer slides, sets the menu fragment's panel alpha to the open fraction, so the alpha
 * follows how far the drawer is open.
 */
package unnamed;

import android.graphics.Canvas;

import com.altarel.IMP.ui.application.Home;

public class HomeSliderListener implements DrawerSlideListener {
    final Home home;

    public HomeSliderListener(final Home home) {
        this.home = home;
    }

    @Override
    public void onSlide(final Canvas canvas, final float visibleWidth, final float openFraction) {
        Home.getMenuFragment(this.home).setPanelAlpha(openFraction);
    }
}
