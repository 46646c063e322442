package com.altarel.IMP.activity.photocollageeditor;

import android.graphics.RectF;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out the photos of a suggested collage: a square collage split into rows, one photo per
 * cell, in the order given. One photo fills it; two share a row; three put one photo over two;
 * four make a 2x2 grid; five put two over three; more are dealt into rows of three.
 */
public final class CollageBuilder {

    /** Spacing between cells, as a fraction of the collage's width. */
    static final float SPACING = 0.02f;

    private static CollageBuilder instance;

    private CollageBuilder() {
    }

    public static synchronized CollageBuilder getInstance() {
        if (instance == null) {
            instance = new CollageBuilder();
        }
        return instance;
    }

    public PhotoCollageLayout buildLayout(List<MediaItem> items) {
        List<Integer> rows = new ArrayList<Integer>();
        int count = items.size();
        switch (count) {
            case 0:
                break;
            case 1:
                rows.add(1);
                break;
            case 2:
                rows.add(2);
                break;
            case 3:
                rows.add(1);
                rows.add(2);
                break;
            case 4:
                rows.add(2);
                rows.add(2);
                break;
            case 5:
                rows.add(2);
                rows.add(3);
                break;
            default:
                for (int left = count; left > 0; left -= 3) {
                    rows.add(Math.min(3, left));
                }
                break;
        }

        List<CellSpec> cells = new ArrayList<CellSpec>(count);
        float rowHeight = rows.isEmpty() ? 1f : 1f / rows.size();
        int index = 0;
        for (int r = 0; r < rows.size(); r++) {
            int columns = rows.get(r);
            float width = 1f / columns;
            for (int c = 0; c < columns; c++) {
                RectF rect = new RectF(c * width, r * rowHeight, (c + 1) * width, (r + 1) * rowHeight);
                cells.add(new CellSpec(rect, items.get(index++)));
            }
        }
        return new PhotoCollageLayout(cells, SPACING);
    }
}
