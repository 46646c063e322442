package com.altarel.IMP.covi.service;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for android.media.FaceDetector's native face finder, which does not run on this host:
 * it finds one face where the picture holds a skin-toned region of some size, its middle the
 * region's centre and its eye distance two fifths of the region's width.
 */
@Implements(FaceDetector.class)
public class ShadowFaceDetector {

    @RealObject
    private FaceDetector real;

    @Implementation
    protected void __constructor__(int width, int height, int maxFaces) {
    }

    @Implementation
    protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
        int minX = Integer.MAX_VALUE, maxX = -1, sumX = 0, sumY = 0, count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                if (r > 95 && g > 40 && b > 20 && r > g + 15 && r > b && Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 15) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    sumX += x;
                    sumY += y;
                    count++;
                }
            }
        }
        if (faces.length == 0 || count < bitmap.getWidth() * bitmap.getHeight() / 50) {
            return 0;
        }
        FaceDetector.Face face = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
                ReflectionHelpers.ClassParameter.from(FaceDetector.class, real));
        ReflectionHelpers.setField(face, "mConfidence", 0.9f);
        ReflectionHelpers.setField(face, "mMidPointX", (float) sumX / count);
        ReflectionHelpers.setField(face, "mMidPointY", (float) sumY / count);
        ReflectionHelpers.setField(face, "mEyesDist", (maxX - minX) * 0.4f);
        faces[0] = face;
        return 1;
    }
}
