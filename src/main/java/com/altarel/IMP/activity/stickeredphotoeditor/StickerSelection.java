package com.altarel.IMP.activity.stickeredphotoeditor;

/**
 * A sticker chosen in the picker: its drawable and its name.
 */
public final class StickerSelection {
    private final int drawableResId;
    private final int nameResId;

    public StickerSelection(int drawableResId, int nameResId) {
        this.drawableResId = drawableResId;
        this.nameResId = nameResId;
    }

    public int getDrawableResId() {
        return drawableResId;
    }

    public int getNameResId() {
        return nameResId;
    }
}
