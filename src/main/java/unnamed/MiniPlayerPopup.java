/*
 * Builds and shows a PopupMenu for a cast session and reports how it closed to one
 * MiniPlayerListener. The device, item and listener setters must run before show, which reads them
 * once. Disabled label rows name the device and the item. Then come Play (only when constructed
 * with playCurrent), Disconnect, and Disconnect and play here (only with an item). A click reports
 * the choice through close, and a dismiss without a click reports closedWithoutChoice.
 */
package unnamed;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * The cast mini player: a popup under the cast button naming the device and the item being cast,
 * with Play (when the current item can be played), Disconnect, and Disconnect that resumes playback
 * on the phone.
 */
public class MiniPlayerPopup implements PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener {
    private static final int ITEM_PLAY = 1;
    private static final int ITEM_DISCONNECT = 2;
    private static final int ITEM_DISCONNECT_PLAY_HERE = 3;

    private final boolean playCurrent;
    private MiniPlayerListener listener;
    private CastDevice2 device;
    private MediaItem mediaItem;
    private PopupMenu popup;
    /**
     * Set by close so that the dismiss that follows a click does not send a second, no-choice
     * report.
     */
    private boolean chosen;

    public MiniPlayerPopup(boolean playCurrent) {
        this.playCurrent = playCurrent;
    }

    public void setListener(MiniPlayerListener listener) {
        this.listener = listener;
    }

    public void setDevice(CastDevice2 device) {
        this.device = device;
    }

    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    public void show(View anchor) {
        popup = new PopupMenu(anchor.getContext(), anchor);
        Menu menu = popup.getMenu();
        if (device != null && device.getName() != null) {
            // The label rows keep id Menu.NONE and are disabled, so they fall to the default case
            // of onMenuItemClick; the order arguments 0 to 4 fix the row order.
            menu.add(Menu.NONE, Menu.NONE, 0, device.getName()).setEnabled(false);
        }
        if (mediaItem != null) {
            menu.add(Menu.NONE, Menu.NONE, 1, mediaItem.getTitle()).setEnabled(false);
        }
        if (playCurrent) {
            menu.add(Menu.NONE, ITEM_PLAY, 2, "Play");
        }
        menu.add(Menu.NONE, ITEM_DISCONNECT, 3, "Disconnect");
        if (mediaItem != null) {
            menu.add(Menu.NONE, ITEM_DISCONNECT_PLAY_HERE, 4, "Disconnect and play here");
        }
        popup.setOnMenuItemClickListener(this);
        popup.setOnDismissListener(this);
        popup.show();
    }

    public void dismissPopup() {
        if (popup != null) {
            popup.dismiss();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case ITEM_PLAY:
                close("Play", false);
                return true;
            case ITEM_DISCONNECT:
                close("Disconnect", false);
                return true;
            case ITEM_DISCONNECT_PLAY_HERE:
                // Example: this row gives the listener (this, false, "Disconnect", true); the two
                // disconnect rows differ only in playLocal.
                close("Disconnect", true);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        if (!chosen && listener != null) {
            listener.onMiniPlayerClosed(this, true, null, false);
        }
    }

    private void close(String choice, boolean playLocal) {
        chosen = true;
        if (listener != null) {
            listener.onMiniPlayerClosed(this, false, choice, playLocal);
        }
    }
}
