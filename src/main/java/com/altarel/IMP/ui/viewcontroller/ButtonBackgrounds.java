/*
 * Static factories for button and card backgrounds, play badges and fixed colours, most of them
 * handing off to TileIcons.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.altarel.RealPlayerCloud.R;

/**
 * Backgrounds, badges and colours of buttons and cards.
 */
public final class ButtonBackgrounds {
    private ButtonBackgrounds() {
    }

    public static Drawable createButtonBackground() {
        // Colours are ARGB: fully transparent at rest, and white at alpha 0x33 when pressed.
        return TileIcons.pressable(0x00000000, 0x33ffffff, 2);
    }

    public static Drawable createHeroButtonBackground() {
        // Black at alpha 0x66 at rest, darkening to alpha 0x99 when pressed.
        return TileIcons.pressable(0x66000000, 0x99000000, 24);
    }

    public static Bitmap getVideoPlayBadge(boolean large) {
        return TileIcons.getPlayBadge(large);
    }

    public static Bitmap getStoryPlayBadge(boolean large) {
        return TileIcons.bitmap(R.drawable.img_card_story);
    }

    public static Drawable getSeenCardBackground() {
        // An opaque light grey; a new drawable is made on each call.
        return new ColorDrawable(0xfff4f4f4);
    }

    public static Drawable getDefaultCardBackground() {
        return new ColorDrawable(Color.WHITE);
    }

    public static int getPlaceholderBackgroundColor() {
        return 0xff3d4a57;
    }

    public static int getDefaultBackgroundColor() {
        return 0xff1e1e1e;
    }

    public static int getTitleTextColor() {
        return Color.WHITE;
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(Resources resources, int resId) {
        return resources.getDrawable(resId);
    }
}
