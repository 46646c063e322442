package com.altarel.IMP.activity.stickeredphotoeditor;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.PropertyKey;
import com.altarel.IMP.medialibrary.Story;
import com.altarel.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The sticker editor's document: a photo story holding the edited photo, how the photo fills its
 * cell (PhotoState) and the stickers placed on it (OverlayLayout). Status 16 is a new project, 64
 * a saved one. The photo state and the overlays are stored in the story's data when it is saved.
 */
public final class EditorModel extends Story {
    public static final PropertyKey layoutKey = new PropertyKey("THEME", 1L);
    private static final int VERSION = 1;

    private OverlayLayout overlayLayout;
    private PhotoState photoState;

    /** A new project on one photo. */
    public EditorModel(MediaItem item) {
        super(null, null, false);
        setMediaType(16);
        setStorySubtype(16);
        setStatus(16);
        addItem(item);
        CellTransform cell = new CellTransform();
        cell.item = item;
        int width = item.getWidth();
        int height = item.getHeight();
        if (width > 0 && height > 0) {
            cell.aspectRatio = (float) width / height;
        }
        photoState = new PhotoState(cell);
        overlayLayout = new OverlayLayout();
        Date now = new Date();
        setCreationDate(now);
        setModificationDate(now);
        String key = "stkr://adhoc/" + now.getTime();
        setPersistentId(key);
        setUrl(key);
        setDeviceId(DeviceManager.getInstance().getDevice(1).getDeviceId());
    }

    /** A copy to work on: its own overlay list and photo state. */
    public EditorModel(EditorModel source) {
        super(source.getItems(), source.getProperties(), true);
        overlayLayout = new OverlayLayout(source.getOverlayLayout().getOverlays());
        photoState = new PhotoState(source.getPhotoState().getCell());
    }

    /** For the library, which reads a stored project into a new one. */
    public EditorModel() {
        super(null, null, false);
    }

    public EditorModel(long id, boolean isTransient) {
        super(id, isTransient);
    }

    public EditorModel(Map<PropertyKey, Object> properties, boolean copy) {
        super(null, properties, copy);
    }

    @Override
    public boolean isStickeredPhoto() {
        return true;
    }

    @Override
    public boolean isArchived() {
        return true;
    }

    /** The photo being edited. */
    public MediaItem getEditedItem() {
        MediaItem item = getPhotoState().getCell().item;
        if (item == null) {
            List<MediaItem> items = getItems();
            item = (items == null || items.isEmpty()) ? null : items.get(0);
        }
        return item;
    }

    public MediaItem getPrimaryItem() {
        return getEditedItem();
    }

    public OverlayLayout getOverlayLayout() {
        if (overlayLayout == null) {
            load();
        }
        return overlayLayout;
    }

    public PhotoState getPhotoState() {
        if (photoState == null) {
            load();
        }
        return photoState;
    }

    /** What the card draws as a placeholder until the artwork is loaded: the photo's shape. */
    public PhotoState getPlaceholderLayout() {
        return getPhotoState();
    }

    public int getStickerCount() {
        int count = 0;
        for (StickeredPhotoOverlay overlay : getOverlayLayout().getOverlays()) {
            if (overlay.getType() == StickeredPhotoOverlay.Type.STICKER) {
                count++;
            }
        }
        return count;
    }

    /** The stored overlays and photo state are out of date: the next save writes them again. */
    public void markDirty() {
        setData(layoutKey, null);
        setModificationDate(new Date());
    }

    /** The URL the image manager renders this project from. */
    public com.altarel.util.URL getImageId() {
        return new com.altarel.util.URL(getPersistentId());
    }

    @Override
    public void saveLayoutIfNeeded() {
        super.saveLayoutIfNeeded();
        byte[] data = getData(layoutKey);
        if (data == null || data.length == 0) {
            try {
                setData(layoutKey, serialize());
            } catch (IOException e) {
                Logger.error("RP-Stickers", "unable to save stickers", e);
            }
        }
    }

    private byte[] serialize() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(buffer);
        out.writeInt(VERSION);
        CellTransform cell = getPhotoState().getCell();
        out.writeFloat(cell.zoom);
        out.writeFloat(cell.normX);
        out.writeFloat(cell.normY);
        out.writeFloat(cell.aspectRatio);
        List<StickeredPhotoOverlay> overlays = getOverlayLayout().getOverlays();
        out.writeInt(overlays.size());
        for (StickeredPhotoOverlay overlay : overlays) {
            StickerSelection selection = ((StickerOverlay) overlay).getSelection();
            out.writeUTF(overlay.getType().toString());
            out.writeInt(selection.getDrawableResId());
            out.writeInt(selection.getNameResId());
            overlay.writeState(out);
        }
        out.close();
        return buffer.toByteArray();
    }

    /** Reads the stored photo state and overlays; nothing stored (or unreadable) gives empty ones. */
    private void load() {
        CellTransform cell = new CellTransform();
        List<MediaItem> items = getItems();
        cell.item = (items == null || items.isEmpty()) ? null : items.get(0);
        OverlayLayout layout = new OverlayLayout();
        byte[] data = getData(layoutKey);
        if (data != null && data.length > 0) {
            try {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
                int version = in.readInt();
                if (version != VERSION) {
                    throw new IOException("unknown stickers version: " + version);
                }
                cell.zoom = in.readFloat();
                cell.normX = in.readFloat();
                cell.normY = in.readFloat();
                cell.aspectRatio = in.readFloat();
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    in.readUTF();
                    StickerSelection selection = new StickerSelection(in.readInt(), in.readInt());
                    layout.add(new StickerOverlay(selection, in));
                }
            } catch (IOException e) {
                Logger.error("RP-Stickers", "corrupted stickers", e);
                layout = new OverlayLayout();
            }
        }
        if (photoState == null) {
            photoState = new PhotoState(cell);
        }
        if (overlayLayout == null) {
            overlayLayout = layout;
        }
    }
}
