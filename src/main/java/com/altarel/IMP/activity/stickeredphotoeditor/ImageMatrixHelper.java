package com.altarel.IMP.activity.stickeredphotoeditor;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.altarel.IMP.imagemanager.Image;

/**
 * The matrix that draws a photo into a cell of width x height as the editor shows it: scaled to
 * fill the cell, zoomed by the cell's zoom, with the point normX/normY of the zoomed photo at the
 * cell's centre (kept inside the photo).
 */
public final class ImageMatrixHelper {
    private ImageMatrixHelper() {
    }

    public static Matrix computeMatrix(Image image, CellTransform cell, int width, int height) {
        Matrix matrix = new Matrix(image.getOrientationMatrix());
        Bitmap bitmap = image.getBitmap();
        boolean swapped = image.getOrientation() >= 5;
        float imageWidth = swapped ? bitmap.getHeight() : bitmap.getWidth();
        float imageHeight = swapped ? bitmap.getWidth() : bitmap.getHeight();
        float zoom = cell != null ? Math.min(4f, Math.max(1f, cell.zoom)) : 1f;
        float scale = Math.max(width / imageWidth, height / imageHeight) * zoom;
        float scaledWidth = imageWidth * scale;
        float scaledHeight = imageHeight * scale;
        float panX = (cell != null ? cell.normX : 0f) * scaledWidth - width / 2f;
        float panY = (cell != null ? cell.normY : 0f) * scaledHeight - height / 2f;
        panX = Math.max(0f, Math.min(panX, scaledWidth - width));
        panY = Math.max(0f, Math.min(panY, scaledHeight - height));
        matrix.postScale(scale, scale);
        matrix.postTranslate(-panX, -panY);
        return matrix;
    }
}
