/*
 * Computes the per-frame GL transform for one photo shown in a target area of width by height.
 * startAnimation() measures the photo, swapping its sides for orientation values 5 and above,
 * upscales small non-panoramic photos, and chooses a pan or zoom through determineAnimation().
 * That choice rotates through the types using a static last-choice field shared by all instances.
 * getTransform() is then called each frame; for pans it computes scale and offsets lazily on the
 * first call after resetScale(), and it refills and returns the same quad object every time.
 */
package com.altarel.IMP.realtimes.engine;

import com.altarel.IMP.realtimes.compositor.BlankVisualSection;
import com.altarel.IMP.realtimes.gles.GlTransform;
import com.altarel.util.Logger;

public class PhotoAnimation
{
    /**
     * Sets the pan length in pixels from the duration in ms; for example, 5000 ms gives 5 * 24 =
     * 120 px.
     */
    static float FRAME_RATE = 24;
    /**
     * Divisor for panoramic pan offsets, which equal duration * scaled side * rel / 8000.
     */
    static float MOVE_SCALE = 8000;
    static float ZOOM_FACTOR = 1.25f;
    int width, height;

    public enum PhotoAnimationType
    {
        MoveNW,
        MoveSE,
        ZoomIn,             // Z=100%->125%
        ZoomOut,            // Z=125%->100%
        None,
        Undefined;

        /**
         * Cycles through the first four constants only. For example, ZoomOut (ordinal 3) gives
         * index 4, which is at least n = 4, so it wraps to MoveNW; None and Undefined also map to
         * MoveNW.
         */
        public PhotoAnimationType next()
        {
            int n = values().length - 2; // None and Undefined are never picked
            int i = ordinal() + 1;

            if (i >= n) {
                i = 0;
            }

            return values()[i];
        }
     }

    private BlankVisualSection photo;
    private boolean panoramic;
    private boolean orientedAsTarget;
    private int scaledWidth, scaledHeight;
    private PhotoAnimationType animationType;
    /**
     * Static, so consecutive photos get different animations even when they are handled by
     * different instances.
     */
    private static PhotoAnimationType lastAnimation = PhotoAnimationType.Undefined;

    /**
     * -1 marks the pan parameters as not yet computed; resetScale() restores this marker.
     */
    float scaleX = -1;
    float scaleY = -1;
    float offsetX, offsetY;
    /**
     * A single transform reused by every getTransform() call, so callers must use it before the
     * next call.
     */
    GlTransform quad = new GlTransform();

    public PhotoAnimation(int width, int height)
    {
        this.width = width;
        this.height = height;

        animationType = PhotoAnimationType.Undefined;
    }

    /**
     * Equal sides count as not landscape; for example, a 1000x1000 picture does not match a
     * 1920x1080 target.
     */
    private boolean isOrientationMatching(int pictureWidth, int pictureHeight)
    {
        boolean targetLandscape = (width > height);
        boolean pictureLandscape = (pictureWidth > pictureHeight);

        return (targetLandscape == pictureLandscape);
    }

    public int getHeight()
    {
        return height;
    }

    public int getWidth()
    {
        return width;
    }

    /**
     * A type set on the section wins and does not update lastAnimation. Otherwise the method steps
     * from the last choice, skipping a repeat of it, pans for a non-panoramic photo whose
     * orientation differs from the target, and zooms for a panoramic photo. For example, after
     * ZoomOut a portrait photo on a landscape target rejects MoveNW and MoveSE and gets ZoomIn,
     * and after MoveSE a panoramic photo rejects both zooms and gets MoveNW.
     */
    public PhotoAnimationType determineAnimation(BlankVisualSection s)
    {
        // If photo has manually defined animation type, set it as the animation type
        if (s.getAnimationType() != PhotoAnimationType.Undefined)
        {
            animationType = s.getAnimationType();
            return animationType;
        }

        PhotoAnimationType newAnimMethod = lastAnimation;
        int w, h;

        // Orientation values of 5 and above swap width and height before the comparison.
        if (s.getOrientation() < 5)	// NORMAL
        {
            w = s.getWidth();
            h = s.getHeight();
        }
        else
        {
            w = s.getHeight();
            h = s.getWidth();
        }

        // Skip the previous animation, moves for non-panoramic photos not oriented as the target,
        // and zooms for panoramic photos
        do
        {
            newAnimMethod = newAnimMethod.next();
        }
        while (newAnimMethod == lastAnimation
                || !isOrientationMatching(w, h) && !s.isPanoramic() && (newAnimMethod == PhotoAnimationType.MoveNW || newAnimMethod == PhotoAnimationType.MoveSE)
                || s.isPanoramic() && (newAnimMethod == PhotoAnimationType.ZoomIn || newAnimMethod == PhotoAnimationType.ZoomOut));

        animationType = newAnimMethod;
        lastAnimation = newAnimMethod;

        Logger.debug("RP-RT-Engine", "Determined animation for photo: " + s.toString() + " Animation is: " + animationType);

        return animationType;
    }

    /**
     * Compares by identity, not by content.
     */
    public boolean isCurrentPhoto(BlankVisualSection s)
    {
        return (photo != null && photo == s);
    }

    public void startAnimation(BlankVisualSection s)
    {
        // Returns before storing the photo, so the previous photo stays current.
        if (s.getWidth() == 0 || s.getHeight() == 0)
        {
            Logger.warn("RP-RT-Engine", "Trying to start animation while image not ready yet.");
            return;
        }

        Logger.info("RP-RT-Engine", "Starting animation");

        // Crop the scaled photo - find the dimension of the photo to be animated

        final int width, height;
        if (s.getOrientation() < 5)	// NORMAL
        {
            width = s.getWidth();
            height = s.getHeight();
        }
        else
        {
            width = s.getHeight();
            height = s.getWidth();
        }

        scaledWidth = width;
        scaledHeight = height;
        float factor = 1.0f;

        // Factor needs to be applied to width and height, not to this.width and this.height
        if ((width < this.width ||
             height < this.height) &&
            !s.isPanoramic())
        {
            factor = PhotoExtractor.getScaleFactor(PhotoExtractor.Scaling.aspectFill,
                                                  width, height,
                                                  this.width, this.height);

            if (factor < 1.0f)
            {
                factor = 1.0f;
            }
            else
            {
                Logger.warn("RP-RT-Engine", "Upscaling picture to be able to animate it. Factor=" + factor);
            }
        }

        // The int fields truncate the product; for example, 801 * 1.5 = 1201.5 becomes 1201.
        scaledWidth *= factor;
        scaledHeight *= factor;
        orientedAsTarget = isOrientationMatching(scaledWidth, scaledHeight);
        panoramic = s.isPanoramic();

        determineAnimation(s);

        Logger.info("RP-RT-Engine", "Determined parameters for original photo (w/h): " + width + "/" + height + " AnimType=" + animationType
                 + "  Scaled (w/h): " + scaledWidth + "/" + scaledHeight + "  Panoramic:" + panoramic + "  OrientedAsTgt:" + orientedAsTarget);

        photo = s;
        // Forces getTransform() to recompute the pan for the new photo.
        resetScale();
    }

    public void resetScale()
    {
        scaleX = -1;
    }

    /**
     * A non-panoramic pan enlarges the image by l pixels on each side and limits each offset to
     * how far the enlarged image overhangs the target. For example, a 1920x1080 image in a
     * 1920x1080 target with l = 120 gets scales of 2040/1920 and 1200/1080, both offsets 120, and
     * a uniform scale of about 1.111. A panoramic pan moves only along the longer side at scale 1,
     * and orientation 5 and above swaps which rel value is used.
     */
    public void computeMove(BlankVisualSection s, float xrel, float yrel)
    {
        if (animationType == PhotoAnimationType.MoveNW || animationType == PhotoAnimationType.MoveSE)
        {
            if (!panoramic)	// Not panoramic
            {
                int l = (int)(s.getDuration() / 1000 * FRAME_RATE);

                scaleX = (float)(scaledWidth + l) / (float)scaledWidth;
                scaleY = (float)(scaledHeight + l) / (float)scaledHeight;

                int maxW = (int)Math.ceil(scaledWidth * scaleX);
                int maxH = (int)Math.ceil(scaledHeight * scaleY);

                float maxX = Math.max(maxW - width, 0);
                float maxY = Math.max(maxH - height, 0);

                offsetX = Math.min(l, maxX);
                offsetY = Math.min(l, maxY);

                if (offsetX < l)
                {
                    offsetY = Math.min(l, maxY);
                }
                else
                if (offsetY < l)
                {
                    offsetX = Math.min(l, maxX);
                }
            }
            else
            {
                if (scaledWidth > scaledHeight)
                {
                    offsetY = 0;

                    if (s.getOrientation() < 5)
                        offsetX = s.getDuration() * scaledWidth * xrel / MOVE_SCALE;
                    else
                        offsetX = s.getDuration() * scaledWidth * yrel / MOVE_SCALE;

                    scaleX = scaleY = 1.0f;
                }
                else
                {
                    offsetX = 0;

                    if (s.getOrientation() < 5)
                        offsetY = s.getDuration() * scaledHeight * yrel / MOVE_SCALE;
                    else
                        offsetY = s.getDuration() * scaledHeight * xrel / MOVE_SCALE;

                    scaleX = scaleY = 1.0f;
                }
            }

            // Use same scale for both directions to avoid distortion
            scaleY = scaleX = Math.max(scaleX, scaleY);
        }
    }

    /**
     * None gives a static full-size quad; otherwise progress comes from the section for the given
     * local time.
     */
    public GlTransform getTransform(BlankVisualSection s, long localTimeMs, float xrel, float yrel)
    {
        if (animationType == PhotoAnimationType.None)
        {
            quad.set(0, 0, scaledWidth, scaledHeight, 1.0f, 1.0f);
            return quad;
        }

        float curPercent = s.getProgress(localTimeMs);

        if (animationType == PhotoAnimationType.MoveNW || animationType == PhotoAnimationType.MoveSE)
        {
            if (scaleX == -1) {
                computeMove(s, xrel, yrel);
            }

            // With offsetX = 120, MoveNW slides x from -60 at the start to 60 at the end, and
            // MoveSE slides it from 60 to -60. The two terms are truncated separately.
            if (animationType == PhotoAnimationType.MoveNW)
                quad.set((int)(offsetX / 2) + (int)(-offsetX * (1 - curPercent)), (int)(offsetY / 2) + (int)(-offsetY * (1 - curPercent)), scaledWidth, scaledHeight, scaleX, scaleY);
            else
                quad.set((int)(offsetX / 2) + (int)(-offsetX * curPercent), (int)(offsetY / 2) + (int)(-offsetY * curPercent), scaledWidth, scaledHeight, scaleX, scaleY);

            return quad;
        }

        // The zoom quad is 125% of the scaled size, rounded up. ZoomIn scales from 1 to 1.25 and
        // ZoomOut from 1.25 to 1; at half progress both give 1.125.
        int w = (int)Math.ceil(scaledWidth * ZOOM_FACTOR);
        int h = (int)Math.ceil(scaledHeight * ZOOM_FACTOR);
        float scale;

        if (animationType == PhotoAnimationType.ZoomIn)
            scale = curPercent * (ZOOM_FACTOR - 1) + 1;
        else
            scale = (1 - curPercent) * (ZOOM_FACTOR - 1) + 1;

        quad.set(0, 0, w, h, scale, scale);

        return quad;
    }
}
