/*
 * Shows a menu of video qualities for one virtual item and reports the pick to a
 * VideoQualityListener. The menu lists the selectable qualities above the primary item's quality
 * and up to the local copy's. Every quality except the last is shown with an estimated size, and
 * the last with the local file's real size. Each option's id is the quality's ordinal;
 * onItemSelected turns it back into a VideoQuality, and reset then clears the item and listener.
 */
package unnamed;

import android.content.res.Resources;

import com.apptentive.android.sdk.Log;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class VideoQualityController implements MenuCallback
{
    private VideoQualityListener listener;
    private VirtualMediaItem item;

    /**
     * The label is the quality name, then " - ", then the size formatted from bitrateFor for the
     * local copy, with 1048576 passed as the divisor.
     */
    private String formatQualityLabel(VideoQuality quality) {
        return String.valueOf(quality.toString()) + " - " + LibraryUtils
                .formatSizeWithUnit(quality.bitrateFor(item.getSelfIfLocal()), 1048576.0d);
    }

    private void show() {
        new MenuPresenter(buildDialog()).show(null, this);
    }

    private void addQualityOption(Menu dialog, VideoQuality quality) {
        addQualityOption(dialog, quality, originalLabel(quality));
    }

    private void addQualityOption(Menu dialog, VideoQuality quality,
                                  String title) {
        MenuItem item = MenuItem.createItem(title);
        // Using the ordinal lets onItemSelected recover the enum with values()[id].
        item.setId(quality.ordinal());
        // A quality whose icon lookup throws is only logged, and the option is still added.
        try {
            item.setIconResource(quality.iconResource());
        } catch (Exception e) {
            Log.d("Video quality doesn't have an associated image ", quality.toString());
        }
        dialog.addItem(item);
    }

    private Menu buildDialog() {
        Menu dialog = Menu.createDefaultMenu();
        dialog.setMaxWidth(ThumbnailOverlays.getPopupMenuMaxWidth(App.getInstance().getResources()));
        dialog.setTitleResource(R.string.upload_higher_quality);
        List<VideoQuality> availableQuality = getAvailableQualities();
        // Stops one short of the end, because the last quality is added below with the
        // original-size label. Example: with three qualities, the first two get formatQualityLabel
        // and the third gets originalLabel.
        for (int i = 0; i < availableQuality.size() - 1; i++) {
            VideoQuality q = availableQuality.get(i);
            addQualityOption(dialog, q, formatQualityLabel(q));
        }
        addQualityOption(dialog, availableQuality.get(availableQuality.size() - 1));
        return dialog;
    }

    private String originalLabel(VideoQuality quality) {
        Resources res = App.getInstance().getResources();
        // Uses the local copy's actual file size instead of a bitrate-based estimate.
        return String.valueOf(res.getString(R.string.video_quality_original)) + " " + quality.toString() + " - " + LibraryUtils
                .formatSizeWithUnit(this.item.getSelfIfLocal().getFileSize(), 1048576.0d);
    }

    private List<VideoQuality> getAvailableQualities() {
        VideoQuality original = VideoQuality.fromItem(this.item.getPrimaryItem());
        VideoQuality current = VideoQuality.fromItem(this.item.getSelfIfLocal());
        List<VideoQuality> availableQuality = new ArrayList<VideoQuality>();
        Iterator it = java.util.Arrays.asList(VideoQuality.selectableValues()).iterator();
        while (it.hasNext()) {
            VideoQuality qualityOption = (VideoQuality) it.next();
            // VideoQuality is an enum, so compareTo follows declaration order. With the primary
            // item at ordinal 1 and the local copy at ordinal 3, only selectable values at
            // ordinals 2 and 3 are kept.
            if (qualityOption.compareTo(original) > 0 && qualityOption.compareTo(current) <= 0) {
                availableQuality.add(qualityOption);
            }
        }
        return availableQuality;
    }

    private void reset() {
        this.item = null;
        this.listener = null;
    }

    @Override
    public void onItemSelected(MenuPresenter menu, MenuItem item, int position) {
        if (this.listener != null) {
            // A null item reports cancel with a null quality; nothing is reported when listener is
            // null, but reset runs either way.
            if (item != null) {
                this.listener.onQualitySelected(VideoQuality.values()[item.getId()], false);
            } else {
                this.listener.onQualitySelected(null, true);
            }
        }
        reset();
    }

    public void start(VirtualMediaItem mediaItem, VideoQualityListener callback) {
        // Throws IllegalArgumentException on a null item; item must be set before show, because
        // buildDialog reads it.
        if (mediaItem == null) {
            throw new IllegalArgumentException("VideoQualityOptionsController: itemsToUpload - null or empty");
        }
        this.item = mediaItem;
        this.listener = callback;
        show();
    }
}
