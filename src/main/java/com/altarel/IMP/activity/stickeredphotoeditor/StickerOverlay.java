package com.altarel.IMP.activity.stickeredphotoeditor;

/**
 * A sticker placed on the photo: the chosen sticker with the overlay's position, scale and
 * rotation.
 */
public final class StickerOverlay extends StickeredPhotoOverlay {
    private final StickerSelection selection;

    public StickerOverlay(StickerSelection selection) {
        this.selection = selection;
    }

    StickerOverlay(StickerSelection selection, java.io.ObjectInput in) throws java.io.IOException {
        super(in);
        this.selection = selection;
    }

    public StickerSelection getSelection() {
        return selection;
    }

    @Override
    public Type getType() {
        return Type.STICKER;
    }
}
