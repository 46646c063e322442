package unnamed;

/** Told by SlidingMenu when its menu has opened. */
public interface DrawerOpenedListener {
    void onOpened();
}
