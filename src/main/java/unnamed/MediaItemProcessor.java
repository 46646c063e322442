package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.Set;

/**
 * The share step of MediaItemManager.processItems for the free items: the share dialog over them,
 * where the person picks contacts, Facebook or Twitter and shares (ShareDialog starts the shares).
 * When the dialog closes the listener gets operation 0, which ends the share action.
 */
class MediaItemProcessor {

    void process(Set<MediaItem> items, final OperationListener listener) {
        new ShareDialog().setShareData(items, null, new DialogCallback() {
            @Override
            public void onDialogHidden(BaseDialog dialog, int resultCode) {
                if (listener != null) {
                    listener.onResult(MediaItemManager.getInstance(), 0, null, new ArrayList<MediaLibraryItem>(),
                            new ArrayList<MediaLibraryItem>(), new ArrayList<MediaLibraryItem>(), new ArrayList<Exception>());
                }
            }
        }, 1);
    }
}
