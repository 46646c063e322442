/*
 * Wraps a DrawerLayout so its start-side drawer acts as a menu: showMenu, closeMenu and
 * setMenuEnabled drive that drawer, and the layout listens to itself, passing open, close and
 * slide events on to whichever of the three optional listeners are set.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * Home's side menu: a DrawerLayout whose start drawer holds the side panel. It reports opening,
 * closing and sliding to the Drawer*Listener interfaces.
 */
public class SlidingMenu extends DrawerLayout implements DrawerLayout.DrawerListener {
    private DrawerOpenedListener openedListener;
    private DrawerClosedListener closedListener;
    private DrawerSlideListener slideListener;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registering itself here is what routes drawer events to the listener fields; without it
        // none of them would be called.
        addDrawerListener(this);
    }

    public void setOnOpenedListener(DrawerOpenedListener listener) {
        openedListener = listener;
    }

    public void setOnClosedListener(DrawerClosedListener listener) {
        closedListener = listener;
    }

    public void setOnSlideListener(DrawerSlideListener listener) {
        slideListener = listener;
    }

    public void showMenu() {
        openDrawer(GravityCompat.START);
    }

    public void closeMenu(boolean animate) {
        closeDrawer(GravityCompat.START, animate);
    }

    public boolean isMenuShowing() {
        return isDrawerOpen(GravityCompat.START);
    }

    /** A disabled menu stays closed and cannot be swiped open. */
    public void setMenuEnabled(boolean enabled) {
        // The lock covers user gestures only; showMenu can still open the drawer by code.
        setDrawerLockMode(enabled ? LOCK_MODE_UNLOCKED : LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        if (slideListener != null) {
            // The slide fraction (0 closed, 1 open) becomes pixels from the drawer's width: a
            // 300-pixel drawer at 0.5 gives 150. The first argument is always null.
            slideListener.onSlide(null, drawerView.getWidth() * slideOffset, slideOffset);
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        if (openedListener != null) {
            openedListener.onOpened();
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        if (closedListener != null) {
            closedListener.onClosed();
        }
    }

    /**
     * Drag and settle state changes are not reported.
     */
    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
