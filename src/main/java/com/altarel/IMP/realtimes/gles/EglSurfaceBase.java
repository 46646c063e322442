package com.altarel.IMP.realtimes.gles;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An EGL surface (window or offscreen) on an EglCore.
 */
public class EglSurfaceBase {
    protected final EglCore eglCore;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private int width = -1;
    private int height = -1;

    public EglSurfaceBase(EglCore eglCore) {
        this.eglCore = eglCore;
    }

    public EglCore getEglCore() {
        return eglCore;
    }

    /** Makes the window surface; msaa asks for a multisampled config where the core has one. */
    public void createWindowSurface(Surface surface, boolean msaa) {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        eglSurface = eglCore.createWindowSurface(surface);
    }

    public void createOffscreenSurface(int width, int height) {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        eglSurface = eglCore.createOffscreenSurface(width, height);
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width < 0 ? eglCore.querySurface(eglSurface, EGL14.EGL_WIDTH) : width;
    }

    public int getHeight() {
        return height < 0 ? eglCore.querySurface(eglSurface, EGL14.EGL_HEIGHT) : height;
    }

    public void releaseEglSurface() {
        eglCore.releaseSurface(eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
        width = height = -1;
    }

    /** Makes this surface current; with onlyIfNeeded it skips the call when it already is. */
    public void makeCurrent(boolean onlyIfNeeded) {
        if (onlyIfNeeded && eglCore.isCurrent(eglSurface)) {
            return;
        }
        eglCore.makeCurrent(eglSurface);
    }

    public boolean swapBuffers() {
        return eglCore.swapBuffers(eglSurface);
    }

    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(eglSurface, nsecs);
    }

    /**
     * Reads the area of the current frame into obj: a Bitmap of that size receives the pixels, a
     * String names the PNG file to write.
     */
    public void saveFrame(Object obj, int x, int y, int width, int height) throws IOException {
        ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        buf.rewind();
        Bitmap bmp = (obj instanceof Bitmap) ? (Bitmap) obj : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(buf);
        if (obj instanceof String) {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream((String) obj));
            try {
                bmp.compress(Bitmap.CompressFormat.PNG, 90, bos);
            } finally {
                bos.close();
                bmp.recycle();
            }
        }
    }
}
