/*
 * Bitmaps decoded from resources are cached by resource id in one synchronized map for the life of
 * the process, and every bitmap getter goes through bitmap(). The colour getters return fixed ARGB
 * values. Each background getter builds a new drawable on every call; the pressable ones are state
 * lists of two rounded shapes whose corner radius is given in dp.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.SparseArray;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

/**
 * Icons, colours and backgrounds shared by the media tiles and cards. Bitmaps are decoded from the
 * app's drawables once and kept.
 */
public final class TileIcons {
    /**
     * These are opaque ARGB values, picked by getPlaceholderColor modulo the array length.
     */
    private static final int[] PLACEHOLDER_COLORS = {
            0xff3d4a57, 0xff4a5a6a, 0xff56697c, 0xff62788e, 0xff6e87a0
    };

    /**
     * Keyed by drawable resource id and never cleared.
     */
    private static final SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>();

    private TileIcons() {
    }

    /**
     * Synchronized because SparseArray is not thread-safe. If a decode returns null, that null is
     * stored, get then returns null again, and the next call retries the decode.
     */
    static synchronized Bitmap bitmap(int resId) {
        Bitmap bitmap = bitmaps.get(resId);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(App.getInstance().getResources(), resId);
            bitmaps.put(resId, bitmap);
        }
        return bitmap;
    }

    public static Bitmap getPlayBadge(boolean large) {
        // A large badge uses the normal play drawable and a small one the highlight drawable.
        return bitmap(large ? R.drawable.icon_hero_play_normal : R.drawable.icon_hero_play_highlight);
    }

    public static Bitmap getAlternatePlayBadge(boolean large) {
        // Only the large badge differs from getPlayBadge; the small one uses the same highlight
        // drawable.
        return bitmap(large ? R.drawable.icn_sureplay : R.drawable.icon_hero_play_highlight);
    }

    public static Bitmap getPlayIcon(boolean highlighted) {
        return bitmap(highlighted ? R.drawable.icon_hero_play_highlight : R.drawable.icon_hero_play_normal);
    }

    public static Bitmap getSecondaryPlayIcon(boolean highlighted) {
        return bitmap(highlighted ? R.drawable.icon_hero_resume_progress_highlight : R.drawable.icon_hero_resume_progress_normal);
    }

    /**
     * The kind icon of an entity: the play icon for a video, none for anything else.
     */
    public static Bitmap getIcon(MediaEntity entity, int size) {
        // A null entity gets no icon and is checked before isVideo is called.
        if (entity == null) {
            return null;
        }
        if (entity.isVideo()) {
            // A size above 1 picks the highlighted play icon, so sizes 0 and 1 get the normal one.
            return getPlayIcon(size > 1);
        }
        return null;
    }

    public static Bitmap getGroupLocationIcon(Object location, int style) {
        // Only whether location is null matters; style is not read.
        return location != null ? bitmap(R.drawable.icn_location) : null;
    }

    public static Bitmap getItemLocationIcon(Object item, int style, Context context) {
        // The location icon is returned for any item, style or context.
        return bitmap(R.drawable.icn_location);
    }

    public static int getPlaceholderColor(int index) {
        // Negative indexes are folded by Math.abs before the modulo: index -7 gives 7 % 5 = 2, the
        // third colour.
        return PLACEHOLDER_COLORS[Math.abs(index) % PLACEHOLDER_COLORS.length];
    }

    public static int getMusicColor() {
        return 0xff2fa8e0;
    }

    public static int getVoiceColor() {
        return 0xffe0762f;
    }

    public static Drawable getActiveCardBackground() {
        // A new drawable is returned on each call, so one card changing its background does not
        // affect another.
        return new ColorDrawable(Color.WHITE);
    }

    public static Drawable getInactiveCardBackground() {
        return new ColorDrawable(0xffeeeeee);
    }

    public static Drawable createActionButtonBackground() {
        // Normal is fully transparent, pressed is black at 0x33 alpha (about 20%), and the corners
        // are square.
        return pressable(0x00000000, 0x33000000, 0);
    }

    public static Drawable createShareButtonBackground(int alpha) {
        // The same alpha applies to both states; for example, 255 gives opaque blue with a darker
        // blue when pressed.
        return pressable(Color.argb(alpha, 0x2f, 0xa8, 0xe0), Color.argb(alpha, 0x1f, 0x78, 0xa0), 4);
    }

    public static Drawable createRecordingActionButtonBackground() {
        return pressable(0x66000000, 0x99000000, 4);
    }

    static Drawable pressable(int normalColor, int pressedColor, float radiusDp) {
        Resources res = App.getInstance().getResources();
        // Converts dp to pixels: 4 dp at density 2.0 gives an 8 px radius.
        float radius = radiusDp * res.getDisplayMetrics().density;
        StateListDrawable states = new StateListDrawable();
        // The pressed state must be added first, because StateListDrawable uses the first matching
        // entry and the empty state set matches every state.
        states.addState(new int[] { android.R.attr.state_pressed }, rounded(pressedColor, radius));
        states.addState(new int[0], rounded(normalColor, radius));
        return states;
    }

    private static Drawable rounded(int color, float radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(radius);
        return shape;
    }
}
