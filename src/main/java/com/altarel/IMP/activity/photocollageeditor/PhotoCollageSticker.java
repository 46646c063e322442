package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.altarel.IMP.activity.stickeredphotoeditor.StickerSelection;

import java.io.IOException;
import java.io.ObjectInput;

/**
 * A sticker on a collage (PhotoCollageOverlay.Type.STICKER): the chosen sticker's art with the
 * overlay's position, scale and rotation. The stickered photo editor's StickerOverlay is the same
 * for a single photo.
 */
public final class PhotoCollageSticker extends PhotoCollageOverlay implements OverlayHolder.DrawableOverlay {
    private final StickerSelection selection;

    public PhotoCollageSticker(StickerSelection selection) {
        this.selection = selection;
    }

    PhotoCollageSticker(StickerSelection selection, ObjectInput in) throws IOException {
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

    @Override
    public Drawable getDrawable(Context context) {
        return ContextCompat.getDrawable(context, selection.getDrawableResId());
    }
}
