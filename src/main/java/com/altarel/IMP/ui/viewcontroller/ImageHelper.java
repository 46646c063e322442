/*
 * Thin static wrappers over Resources that pass a null theme, so drawables and colours resolve
 * without theme attributes; applyTint applies the colour as the ImageView's colour filter.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** Loads icons and tints them with a colour resource. */
public final class ImageHelper {
    private ImageHelper() {
    }

    public static Drawable getDrawable(Resources resources, int drawableId) {
        return resources.getDrawable(drawableId, null);
    }

    public static void applyTint(ImageView view, int colorId) {
        view.setColorFilter(view.getResources().getColor(colorId, null));
    }
}
