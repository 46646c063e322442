package com.altarel.IMP.activity.photocollageeditor;

import android.graphics.RectF;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The collage templates for 1 to 9 photos, and layouts made from them: square collages whose cells
 * are rows of equal cells (the first row takes the odd one out as a wider cell).
 */
public final class LayoutFactory {
    private static final int MAX_CELLS = 9;
    private static final int BACKGROUND = -1; // opaque white
    private static final float BORDER_WIDTH = 0.01f;
    private static LayoutFactory instance;

    public static synchronized LayoutFactory getInstance() {
        if (instance == null) {
            instance = new LayoutFactory();
        }
        return instance;
    }

    /** The templates with count cells (count is kept within 1..9). */
    public List<CollageTemplate> getTemplates(int count) {
        List<CollageTemplate> templates = new ArrayList<CollageTemplate>();
        templates.add(new CollageTemplate(gridGeometry(Math.max(1, Math.min(MAX_CELLS, count))), BACKGROUND, BORDER_WIDTH, 0f));
        return templates;
    }

    /** A layout of the first template for the items' count, the items in its slots in order. */
    public CollageLayout createLayout(List<MediaItem> items) {
        int count = Math.max(1, Math.min(MAX_CELLS, items.size()));
        CollageTemplate template = getTemplates(count).get(0);
        CollageLayout layout = new CollageLayout(count, template.getGeometry());
        layout.setBackgroundColor(template.getBackgroundColor());
        layout.setBorderWidth(template.getBorderWidth());
        layout.setCornerRadius(template.getCornerRadius());
        for (int i = 0; i < count && i < items.size(); i++) {
            layout.getSlot(i).item = items.get(i);
        }
        return layout;
    }

    /**
     * Cells of a square collage: up to 3 columns; rows split the height equally, and a first row
     * with fewer cells spreads them over the whole width.
     */
    private static RectF[] gridGeometry(int count) {
        int columns = count <= 2 ? count : (count == 4 ? 2 : 3);
        int rows = (count + columns - 1) / columns;
        int firstRow = count - (rows - 1) * columns;
        RectF[] cells = new RectF[count];
        int index = 0;
        for (int row = 0; row < rows; row++) {
            int inRow = row == 0 ? firstRow : columns;
            float top = (float) row / rows;
            float bottom = (float) (row + 1) / rows;
            for (int c = 0; c < inRow; c++) {
                cells[index++] = new RectF((float) c / inRow, top, (float) (c + 1) / inRow, bottom);
            }
        }
        return cells;
    }
}
