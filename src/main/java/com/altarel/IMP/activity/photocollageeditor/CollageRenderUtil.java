package com.altarel.IMP.activity.photocollageeditor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.altarel.IMP.imagemanager.Image;

/**
 * Drawing helpers of collages: collage fractions scaled to pixels, rounded-corner and spacing
 * masks, texture paints and the matrix that fills a cell with its photo.
 */
public final class CollageRenderUtil {
    private CollageRenderUtil() {
    }

    /** Scales a rect of collage fractions to pixels of a collage size wide. */
    public static void scaleRect(RectF rect, float size) {
        rect.set(rect.left * size, rect.top * size, rect.right * size, rect.bottom * size);
    }

    public static float scaleValue(float value, float size) {
        return value * size;
    }

    public static float scaleCornerRadius(float cornerRadius, float size) {
        return cornerRadius * size;
    }

    /** An opaque rounded rect of width x height on transparent: the part of a cell that shows. */
    public static Bitmap createCornerMask(int width, int height, float radius) {
        Bitmap mask = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(mask);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        return mask;
    }

    /** An opaque rect inset by half the spacing: the cell without the spacing around it. */
    public static Bitmap createMaskBitmap(int width, int height, float spacing) {
        Bitmap mask = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(mask);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawRect(spacing / 2f, spacing / 2f, width - spacing / 2f, height - spacing / 2f, paint);
        return mask;
    }

    /** A paint that fills with the texture's tile, repeated. */
    public static Paint createPaint(PhotoCollageTexture texture, Resources resources) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setShader(new BitmapShader(texture.createTile(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        return paint;
    }

    public static Paint createTexturePaint(PhotoCollageTexture texture, Resources resources) {
        return createPaint(texture != null ? texture : PhotoCollageTexture.getDefault(), resources);
    }

    /**
     * Draws the photo of cell index filling the cell (scaled by cellSize): scaled to cover it,
     * zoomed by the cell's zoom, moved by its pan (shares of the zoomed photo), orientation applied.
     */
    public static Matrix createImageMatrix(Image image, PhotoCollageLayout layout, int index, float cellSize) {
        RectF rect = new RectF();
        layout.getCellBounds(index, rect);
        scaleRect(rect, cellSize);
        CellSpec cell = layout.getCell(index);
        Bitmap bitmap = image.getBitmap();
        boolean swapped = image.getOrientation() >= 5;
        float imageWidth = swapped ? bitmap.getHeight() : bitmap.getWidth();
        float imageHeight = swapped ? bitmap.getWidth() : bitmap.getHeight();
        float zoom = Math.min(4f, Math.max(1f, cell.zoom));
        float scale = Math.max(rect.width() / imageWidth, rect.height() / imageHeight) * zoom;
        float maxPanX = imageWidth * scale - rect.width();
        float maxPanY = imageHeight * scale - rect.height();
        Matrix matrix = new Matrix(image.getOrientationMatrix());
        matrix.postScale(scale, scale);
        matrix.postTranslate(-Math.max(0f, Math.min(cell.panX * imageWidth * scale, maxPanX)),
                -Math.max(0f, Math.min(cell.panY * imageHeight * scale, maxPanY)));
        return matrix;
    }
}
