package unnamed;

/** Told by SlidingMenu when its menu has closed. */
public interface DrawerClosedListener {
    void onClosed();
}
