package unnamed;

import android.view.View;

import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

/**
 * The video page's source menu: all videos (0), cloud (1), camera roll (2), downloads (3) and each
 * connected home network device (5). The current source is checked; the chosen one is kept here
 * for the listener to read when the menu closes.
 */
public class ActionMenu2 implements MenuCallback {
    /** The library's source masks by source type (see LibraryUtils.getSourceName). */
    private static final int[] SOURCE_MASKS = {1087, 8, 3, 3, 3, 52};

    private MenuPresenter menu;
    private ActionMenuCallback listener;
    private int sourceType;
    private MediaDevice device;
    private int viewMode;

    /** The name of a source: a home network device by its own name. */
    public static String getSourceTitle(int sourceType, MediaDevice device) {
        if (sourceType == 5 && device != null) {
            return device.getName();
        }
        if (sourceType == 2) {
            return App.getInstance().getString(R.string.vsm_camera_roll);
        }
        if (sourceType == 3) {
            return App.getInstance().getString(R.string.vsm_downloads);
        }
        return LibraryUtils.getSourceName(SOURCE_MASKS[sourceType], null);
    }

    public void setListener(ActionMenuCallback listener) {
        this.listener = listener;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setDevice(MediaDevice device) {
        this.device = device;
    }

    public MediaDevice getDevice() {
        return device;
    }

    /** The D-pad keys that leave the menu (MenuPresenter's flags); also pushed to a showing menu. */
    public void setViewMode(int value) {
        viewMode = value;
        if (menu != null) {
            menu.setFlags(viewMode);
        }
    }

    public void show(View anchor) {
        Menu m = Menu.createDefaultMenu();
        for (int source = 0; source <= 3; source++) {
            addItem(m, getSourceTitle(source, null), source, null);
        }
        for (MediaDevice d : LibraryUtils.getDevicesOfType(52)) {
            addItem(m, getSourceTitle(5, d), 5, d);
        }
        menu = new MenuPresenter(m);
        menu.setFlags(viewMode);
        menu.show(anchor, this);
    }

    private void addItem(Menu m, String title, int source, MediaDevice d) {
        MenuItem item = m.addItem(title, 0, new Object[] {source, d});
        item.setSelectable(true);
        item.setChecked(source == sourceType && (d == null || d.equals(device)));
    }

    public boolean isShowing() {
        return menu != null && menu.isShowing();
    }

    public void dismiss() {
        if (menu != null) {
            menu.dismiss();
        }
        menu = null;
    }

    /**
     * A chosen entry becomes this menu's source (and device). Choosing the current one counts as
     * cancelled.
     */
    @Override
    public void onItemSelected(MenuPresenter sender, MenuItem item, int reason) {
        boolean cancelled = true;
        if (item != null && item.getTag() instanceof Object[]) {
            Object[] choice = (Object[]) item.getTag();
            int source = (Integer) choice[0];
            MediaDevice d = (MediaDevice) choice[1];
            cancelled = source == sourceType && (d == null ? device == null : d.equals(device));
            sourceType = source;
            device = d;
        }
        menu = null;
        if (listener != null) {
            listener.onMenuDismissed(this, cancelled, reason);
        }
    }
}
