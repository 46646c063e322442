package unnamed;

import android.graphics.Canvas;

/**
 * Told by SlidingMenu while its menu slides: the canvas being drawn (may be null), the menu's
 * visible width in pixels and the open fraction from 0 to 1.
 */
public interface DrawerSlideListener {
    void onSlide(Canvas canvas, float visibleWidth, float openFraction);
}
