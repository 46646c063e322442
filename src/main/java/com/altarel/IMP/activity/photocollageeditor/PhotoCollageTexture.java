/*
 * Defines four named fills for collage borders and backgrounds, each a background and foreground
 * colour pair. createTile paints one 16 by 16 tile on request, and callers repeat that tile over
 * an area. fromName maps a stored name back to its constant, which lets the fill be saved by name.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The patterns a collage's border and background can be filled with, each a small tile repeated
 * over the area. Stored by name.
 */
public enum PhotoCollageTexture {
    PLAIN("plain", Color.WHITE, Color.WHITE),
    STRIPES("stripes", Color.WHITE, 0xffdddddd),
    DOTS("dots", Color.WHITE, 0xffcccccc),
    CHECKS("checks", 0xfff4f4f4, 0xffd8d8d8);

    /**
     * Tile side in pixels; the pattern's shapes below are placed at halves and quarters of it.
     */
    private static final int TILE = 16;
    private final String name;
    private final int background;
    private final int foreground;

    PhotoCollageTexture(String name, int background, int foreground) {
        this.name = name;
        this.background = background;
        this.foreground = foreground;
    }

    public static PhotoCollageTexture getDefault() {
        return PLAIN;
    }

    /** The texture of that name, or null. */
    public static PhotoCollageTexture fromName(String name) {
        for (PhotoCollageTexture texture : values()) {
            // A null or unknown name matches no constant, so the loop ends and the method returns
            // null rather than the default.
            if (texture.name.equals(name)) {
                return texture;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    /** One tile of the pattern. */
    public Bitmap createTile() {
        Bitmap tile = Bitmap.createBitmap(TILE, TILE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tile);
        canvas.drawColor(background);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(foreground);
        // PLAIN has no case and falls to default, so its tile is only the background colour.
        switch (this) {
            case STRIPES:
                // The left half in the foreground: tiles repeat as vertical stripes 8 px wide
                // every 16 px.
                canvas.drawRect(0, 0, TILE / 2f, TILE, paint);
                break;
            case DOTS:
                // A circle of radius 4 centred at (8, 8), giving one dot per 16 px tile.
                canvas.drawCircle(TILE / 2f, TILE / 2f, TILE / 4f, paint);
                break;
            case CHECKS:
                // The top-left and bottom-right 8 px quadrants, so repeated tiles form a
                // checkerboard.
                canvas.drawRect(0, 0, TILE / 2f, TILE / 2f, paint);
                canvas.drawRect(TILE / 2f, TILE / 2f, TILE, TILE, paint);
                break;
            default:
                break;
        }
        return tile;
    }
}
