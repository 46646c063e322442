/*
 * Base for ActionMenu entries: a title, up to four icon slots, a checked test and an apply step
 * that writes into the controller.
 */
package unnamed;

import android.graphics.Bitmap;

public abstract class MenuItem2 {
    private String title;
    private Bitmap[] icons;

    public MenuItem2(String name) {
        title = name;
    }

    public Bitmap getIcon(int type) {
        return icons != null ? icons[type] : null;
    }

    public final String getTitle() {
        return title;
    }

    /**
     * The array is made only for the first non-null icon, so hasIcons stays false after null-only
     * calls; type must be 0 to 3.
     */
    public void setIcon(Bitmap value, int type) {
        if (icons == null) {
            if (value == null) {
                return;
            }
            icons = new Bitmap[4];
        }
        icons[type] = value;
    }

    public boolean isVisible(ActionMenu controller) {
        return false;
    }

    public abstract void apply(ActionMenu controller);

    public boolean hasIcons() {
        return icons != null;
    }
}
