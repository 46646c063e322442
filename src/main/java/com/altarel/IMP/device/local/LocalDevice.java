package com.altarel.IMP.device.local;

import android.content.Context;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.util.Logger;

import java.io.File;
import java.io.IOException;

/**
 * A storage volume of the phone: type 1 for the primary storage, 2 for the others. Its items are
 * files under the root; they play in place and are not downloaded. A read-only volume accepts no
 * items.
 */
public class LocalDevice extends Device {
    private static final String MEDIA_FOLDER = "RealPlayer";
    private static final String TRANSIENT_FOLDER = "RealPlayer/.transient";

    private final File root;
    private final boolean readOnly;

    public LocalDevice(Context context, int type, String name, File root, boolean readOnly) {
        super(context, type, name, name, 0);
        this.root = root;
        this.readOnly = readOnly;
        // The app's scanner lands the volume's media files in the library, a quick scan first.
        MediaScanner scanner = MediaScanner.getInstance();
        if (scanner != null) {
            try {
                scanner.registerRoot(root.getPath(), getFile(false));
                scanner.requestFlashScan(null);
            } catch (IOException e) {
                Logger.e("RP-MediaScanner", "cannot scan " + root, e);
            }
        }
    }

    /** The discovery service enables the volume: its files are there, so it is connected (state 3). */
    @Override
    protected void onExtraChanged(Object newValue, String key) {
        if ("dev.prop.enabled".equals(key)) {
            setState(newValue == Boolean.TRUE ? 3 : 0);
        }
    }

    /** The volume is gone: the scanner stops scanning it. */
    @Override
    public void close() {
        MediaScanner scanner = MediaScanner.getInstance();
        if (scanner != null) {
            scanner.unregisterRoot(root.getPath());
        }
    }

    public File getRoot() {
        return root;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /** The app's media folder on this volume; made when asked for and missing. */
    public File getMediaRootDirectory(boolean create) {
        File dir = new File(root, MEDIA_FOLDER);
        if (create && !dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir.isDirectory() ? dir : null;
    }

    /** The folder for files kept only for a while. */
    @Override
    public File getFile(boolean createIfNonexistent) {
        File dir = new File(root, TRANSIENT_FOLDER);
        if (createIfNonexistent && !dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    private boolean isMine(String deviceId) {
        return getDeviceId().equals(deviceId);
    }

    @Override
    public boolean supportsItem(MediaItem item) {
        return item != null && isMine(item.getDeviceId());
    }

    @Override
    public boolean supportsGroup(MediaItemGroup group) {
        return group != null && isMine(group.getDeviceId());
    }

    @Override
    protected boolean isItemDownloadable(MediaItem item) {
        return false;
    }

    @Override
    public boolean isEntityDownloadable(MediaEntity entity) {
        return false;
    }

    @Override
    public boolean isItemStreamable(MediaItem item) {
        // as a transfer's target (ActionManager.canTransferToDevice): another device's item can come here
        return item != null && !isMine(item.getDeviceId());
    }

    @Override
    public boolean isEntityPlayable(MediaEntity entity) {
        return entity instanceof MediaItem && supportsItem((MediaItem) entity);
    }

    @Override
    public boolean acceptsEntity(MediaEntity entity) {
        return !readOnly && entity instanceof MediaItem;
    }

    @Override
    protected boolean acceptsItem(MediaItem item) {
        return !readOnly;
    }
}
