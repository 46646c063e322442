package com.altarel.IMP.realtimes.engine;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.altarel.IMP.realtimes.compositor.SectionTimeline;
import com.altarel.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a photo section's image at the story's output size, with its EXIF rotation, and loads
 * it into a texture for the renderer.
 */
public class PhotoExtractor {

    /** How a source is fitted into a target: whole (fit) or covering it (fill). */
    public enum Scaling {
        aspectFit,
        aspectFill
    }

    /** Told when a photo has been decoded, with its rotation. */
    public interface PhotoCallback {
        void onPhotoPrepared(int rotation);
    }

    private final PhotoCallback callback;
    private SectionTimeline timeline;
    private int maxWidth;
    private int maxHeight;
    private Bitmap bitmap;
    private int width;
    private int height;
    private int rotation;

    public PhotoExtractor(int maxWidth, int maxHeight, PhotoCallback callback) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.callback = callback;
    }

    public void configure(SectionTimeline timeline, int maxWidth, int maxHeight) {
        this.timeline = timeline;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    /** Scale that fits (or fills) a source of srcW x srcH into dstW x dstH. */
    public static float computeScale(Scaling scaling, int srcW, int srcH, int dstW, int dstH) {
        if (srcW <= 0 || srcH <= 0) {
            return 1f;
        }
        float sx = (float) dstW / srcW;
        float sy = (float) dstH / srcH;
        return scaling == Scaling.aspectFill ? Math.max(sx, sy) : Math.min(sx, sy);
    }

    public static double getScale(Scaling scaling, int srcW, int srcH, int dstW, int dstH) {
        return computeScale(scaling, srcW, srcH, dstW, dstH);
    }

    public static float getScaleFactor(Scaling scaling, int srcW, int srcH, int dstW, int dstH) {
        return computeScale(scaling, srcW, srcH, dstW, dstH);
    }

    public static void deleteTexture(int textureId) {
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }

    /** Decodes the photo from an asset (afd) or a file (path), fitted into the output size. */
    public void prepare(AssetFileDescriptor afd, String path) throws IOException {
        byte[] data = afd != null ? readAsset(afd) : null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decodeData(data, path, bounds);
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= maxWidth && bounds.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap decoded = decodeData(data, path, options);
        if (decoded == null) {
            throw new IOException("Cannot decode photo " + (path != null ? path : "asset"));
        }
        rotation = 0;
        if (path != null) {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            rotation = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        }
        setBitmap(decoded);
        Logger.debug("RP-RT-Engine", "Photo prepared " + width + "x" + height + " rotation " + rotation);
        if (callback != null) {
            callback.onPhotoPrepared(rotation);
        }
    }

    /** A plain grey frame of the output size, shown when a photo cannot be had. */
    public void preparePlaceholder(int width, int height) {
        Bitmap placeholder = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        placeholder.eraseColor(Color.DKGRAY);
        rotation = 0;
        setBitmap(placeholder);
    }

    private static byte[] readAsset(AssetFileDescriptor afd) throws IOException {
        InputStream in = afd.createInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static Bitmap decodeData(byte[] data, String path, BitmapFactory.Options options) throws IOException {
        if (data != null) {
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }
        return decode(null, path, options);
    }

    private static Bitmap decode(AssetFileDescriptor afd, String path, BitmapFactory.Options options) throws IOException {
        InputStream in = afd != null ? afd.createInputStream() : new FileInputStream(path);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    private void setBitmap(Bitmap decoded) {
        if (bitmap != null && bitmap != decoded) {
            bitmap.recycle();
        }
        bitmap = decoded;
        width = decoded.getWidth();
        height = decoded.getHeight();
    }

    /** Loads the decoded photo into the 2D texture textureId on the current GL context. */
    public void loadTexture(int textureId) {
        if (bitmap == null) {
            return;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
