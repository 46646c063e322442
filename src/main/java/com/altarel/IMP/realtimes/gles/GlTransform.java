package com.altarel.IMP.realtimes.gles;

/**
 * Where a photo's quad is drawn inside its viewport: offset, size and scale.
 */
public class GlTransform {
    public int x;
    public int y;
    public int width;
    public int height;
    public float scaleX = 1f;
    public float scaleY = 1f;

    public void set(int x, int y, int width, int height, float scaleX, float scaleY) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }
}
