/*
 * Holds a collage's editable state: one slot per template rect, the background, border and corner
 * values, and the overlay list. The copy constructor builds new slots, so fills edited on the copy
 * stay apart, but its overlay list holds the same overlay objects. The stream constructor reads
 * fields in exactly the order writeTo writes them, so any change to one must be made to the other.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.graphics.RectF;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import com.altarel.IMP.activity.stickeredphotoeditor.StickerSelection;

/**
 * A collage as saved: its template id, slots (rect, photo, fill), background colour, border width
 * and corner radius, and the overlays drawn over it (bottom first). The photos are not written by
 * writeTo; the collage stores their ids after it.
 */
public final class CollageLayout {
    private final int templateId;
    private final CollageSlot[] slots;
    /**
     * -1 is an ARGB int with every bit set, which is opaque white.
     */
    private int backgroundColor = -1;
    private float borderWidth = 0.01f;
    private float cornerRadius;
    private final List<PhotoCollageOverlay> overlays = new ArrayList<PhotoCollageOverlay>();

    /**
     * Slot i takes geometry[i], so slot order follows the template's rect order; an empty array
     * gives a layout with no slots.
     */
    public CollageLayout(int templateId, RectF[] geometry) {
        this.templateId = templateId;
        slots = new CollageSlot[geometry.length];
        for (int i = 0; i < geometry.length; i++) {
            slots[i] = new CollageSlot(geometry[i]);
        }
    }

    public CollageLayout(CollageLayout other) {
        templateId = other.templateId;
        slots = new CollageSlot[other.slots.length];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new CollageSlot(other.slots[i]);
        }
        backgroundColor = other.backgroundColor;
        borderWidth = other.borderWidth;
        cornerRadius = other.cornerRadius;
        // The list is new but its elements are the other layout's overlays, so moving an overlay
        // moves it in both layouts.
        overlays.addAll(other.overlays);
    }

    /** Reads what writeTo wrote. */
    public CollageLayout(ObjectInput in) throws IOException {
        // Each value must be read in the order writeTo writes it, since the stream carries no
        // field names.
        templateId = in.readInt();
        backgroundColor = in.readInt();
        borderWidth = in.readFloat();
        cornerRadius = in.readFloat();
        int count = in.readInt();
        slots = new CollageSlot[count];
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, so the four floats are read back as left,
            // top, right and bottom, the order they were written.
            CollageSlot slot = new CollageSlot(new RectF(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat()));
            // The slot's item is not in the stream and stays null here.
            slot.offsetX = in.readFloat();
            slot.offsetY = in.readFloat();
            slot.scale = in.readFloat();
            slots[i] = slot;
        }
        int overlayCount = in.readInt();
        for (int i = 0; i < overlayCount; i++) {
            // Each overlay starts with its type string; any type other than a sticker stops the
            // whole read with an IOException.
            if (PhotoCollageOverlay.Type.fromString(in.readUTF()) != PhotoCollageOverlay.Type.STICKER) {
                throw new IOException("unknown collage overlay");
            }
            // The selection's two resource ids are read before the constructor gets the stream,
            // where the sticker then reads its own state.
            overlays.add(new PhotoCollageSticker(new StickerSelection(in.readInt(), in.readInt()), in));
        }
    }

    public void writeTo(ObjectOutput out) throws IOException {
        out.writeInt(templateId);
        out.writeInt(backgroundColor);
        out.writeFloat(borderWidth);
        out.writeFloat(cornerRadius);
        // The slot count goes first so the reader can size its array before reading slots.
        out.writeInt(slots.length);
        for (CollageSlot slot : slots) {
            out.writeFloat(slot.rect.left);
            out.writeFloat(slot.rect.top);
            out.writeFloat(slot.rect.right);
            out.writeFloat(slot.rect.bottom);
            out.writeFloat(slot.offsetX);
            out.writeFloat(slot.offsetY);
            out.writeFloat(slot.scale);
        }
        out.writeInt(overlays.size());
        for (PhotoCollageOverlay overlay : overlays) {
            // Every overlay must be a PhotoCollageSticker here, or the cast throws
            // ClassCastException.
            StickerSelection selection = ((PhotoCollageSticker) overlay).getSelection();
            // Type, then drawable id, then name id, then the overlay's own state: the order the
            // reading constructor expects.
            out.writeUTF(overlay.getType().toString());
            out.writeInt(selection.getDrawableResId());
            out.writeInt(selection.getNameResId());
            overlay.writeState(out);
        }
    }

    /** The overlays drawn over the collage, bottom first. */
    public List<PhotoCollageOverlay> getOverlays() {
        // This is the live list, so changes made through it are what writeTo saves.
        return overlays;
    }

    public void addOverlay(PhotoCollageOverlay overlay) {
        overlays.add(overlay);
    }

    public int getSlotCount() {
        return slots.length;
    }

    public CollageSlot getSlot(int index) {
        // index must be within 0..getSlotCount()-1; the slot itself is returned, so setting its
        // item or offsets edits this layout.
        return slots[index];
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }
}
