package com.altarel.IMP.activity.stickeredphotoeditor;

import android.graphics.RectF;

import com.altarel.IMP.activity.photocollageeditor.CellSpec;
import com.altarel.IMP.activity.photocollageeditor.PhotoCollageLayout;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.PropertyKey;
import com.altarel.IMP.medialibrary.Story;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A stickered photo: the photo (the story's one item), how it fills the frame, and the stickers on
 * it. Stickers and photo state are kept in the story's data and written by prepareForSave.
 */
public final class EditorModel extends Story {
    public static final PropertyKey stateKey = new PropertyKey("THEME", 1L);
    private static final int VERSION = 1;

    private OverlayLayout overlayLayout;
    private PhotoState photoState;
    private boolean dirty;

    public EditorModel(MediaItem photo) {
        super(null, null, false);
        setMediaType(16);
        addItem(photo);
        String key = "stkr://adhoc/" + System.currentTimeMillis();
        setPersistentId(key);
        setUrl(key);
        Date now = new Date();
        setCreationDate(now);
        setModificationDate(now);
        setDeviceId(DeviceManager.getInstance().getDevice(1).getDeviceId());
        setStatus(16);
        CellTransform cell = new CellTransform();
        cell.item = photo;
        photoState = new PhotoState(cell);
        overlayLayout = new OverlayLayout();
    }

    public EditorModel(EditorModel source) {
        super(source.getItems(), source.getProperties(), true);
        setMediaType(16);
        photoState = new PhotoState(source.getPhotoState().getCell());
        overlayLayout = new OverlayLayout(source.getOverlayLayout().getOverlays());
        dirty = source.dirty;
    }

    public EditorModel(Map<PropertyKey, Object> properties, boolean copy) {
        super(null, properties, copy);
    }

    public MediaItem getPrimaryItem() {
        List<MediaItem> items = getItems();
        return (items == null || items.isEmpty()) ? null : items.get(0);
    }

    public MediaItem getEditedItem() {
        return getPrimaryItem();
    }

    public OverlayLayout getOverlayLayout() {
        load();
        return overlayLayout;
    }

    public PhotoState getPhotoState() {
        load();
        return photoState;
    }

    public int getStickerCount() {
        return getOverlayLayout().getOverlays().size();
    }

    /** The stickers or the photo's framing changed: the saved data is rewritten on the next save. */
    public void markDirty() {
        dirty = true;
    }

    /** The URL of the stickered photo's picture, rendered by the image manager. */
    public URL getImageId() {
        return new URL(getPersistentId());
    }

    /** One cell over the whole square, shown while the picture loads. */
    public PhotoCollageLayout getPlaceholderLayout() {
        List<CellSpec> cells = new ArrayList<CellSpec>();
        cells.add(new CellSpec(new RectF(0f, 0f, 1f, 1f), getPrimaryItem()));
        return new PhotoCollageLayout(cells, 0f);
    }

    /** Writes the stickers and the photo state into the story's data when they changed. */
    public void prepareForSave() {
        load();
        byte[] data = getData(stateKey);
        if (!dirty && data != null && data.length > 0) {
            return;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(buffer);
            out.writeInt(VERSION);
            CellTransform cell = photoState.getCell();
            out.writeFloat(cell.zoom);
            out.writeFloat(cell.normX);
            out.writeFloat(cell.normY);
            out.writeFloat(cell.aspectRatio);
            List<StickeredPhotoOverlay> overlays = overlayLayout.getOverlays();
            out.writeInt(overlays.size());
            for (StickeredPhotoOverlay overlay : overlays) {
                StickerSelection selection = ((StickerOverlay) overlay).getSelection();
                out.writeUTF(overlay.getType().toString());
                out.writeInt(selection.getDrawableResId());
                out.writeInt(selection.getNameResId());
                out.writeFloat(overlay.getPosX());
                out.writeFloat(overlay.getPosY());
                out.writeFloat(overlay.getScaleX());
                out.writeFloat(overlay.getScaleY());
                out.writeFloat(overlay.getRotation());
            }
            out.close();
            setData(stateKey, buffer.toByteArray());
            dirty = false;
        } catch (IOException e) {
            Logger.error("RP-Stickers", "unable to save stickers", e);
        }
    }

    private void load() {
        if (photoState != null && overlayLayout != null) {
            return;
        }
        CellTransform cell = new CellTransform();
        cell.item = getPrimaryItem();
        List<StickeredPhotoOverlay> overlays = new ArrayList<StickeredPhotoOverlay>();
        byte[] data = getData(stateKey);
        if (data != null && data.length > 0) {
            try {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
                if (in.readInt() == VERSION) {
                    cell.zoom = in.readFloat();
                    cell.normX = in.readFloat();
                    cell.normY = in.readFloat();
                    cell.aspectRatio = in.readFloat();
                    int count = in.readInt();
                    for (int i = 0; i < count; i++) {
                        StickeredPhotoOverlay.Type.fromString(in.readUTF());
                        StickerOverlay overlay = new StickerOverlay(new StickerSelection(in.readInt(), in.readInt()));
                        overlay.setPosX(in.readFloat());
                        overlay.setPosY(in.readFloat());
                        overlay.setScaleX(in.readFloat());
                        overlay.setScaleY(in.readFloat());
                        overlay.setRotation(in.readFloat());
                        overlays.add(overlay);
                    }
                }
            } catch (IOException e) {
                Logger.error("RP-Stickers", "corrupted stickers", e);
                overlays = Collections.emptyList();
            }
        }
        photoState = new PhotoState(cell);
        overlayLayout = new OverlayLayout(overlays);
    }
}
