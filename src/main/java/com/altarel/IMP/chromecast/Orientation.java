/*
 * Converts video rotation between the Cast rotation codes 0 to 3 and degrees, using UNDEFINED for
 * values outside those sets.
 */
package com.altarel.IMP.chromecast;

public enum Orientation {
    /**
     * UNDEFINED shares code 0 and 0 degrees with ROTATED_0, so getDegrees on it returns 0.
     */
    UNDEFINED(0,0),
    ROTATED_0(0,0),
    ROTATED_90(1,90),
    ROTATED_180(2,180),
    ROTATED_270(3,270);

    private int mChromeCastCode;
    private int mDegrees;

    Orientation(int chromeCastCode, int degrees) {
        mChromeCastCode = chromeCastCode;
        mDegrees = degrees;
    }

    public static Orientation fromChromeCastCode(int code) {
        // Checked first because values() lists UNDEFINED before ROTATED_0 and both have code 0, so
        // the loop alone would return UNDEFINED for 0. For example, 2 returns ROTATED_180 and 4
        // returns UNDEFINED.
        if (code == 0) {
            return ROTATED_0;
        }

        for (Orientation orientation: Orientation.values()) {
            if (orientation.getChromeCastCode() == code) {
                return orientation;
            }
        }
        return UNDEFINED;
    }

    public static Orientation fromDegrees(int degrees) {
        // Only exact values match, so 360 or -90 gives UNDEFINED rather than a normalised
        // rotation.
        if (degrees == 0) {
            return ROTATED_0;
        } else if (degrees == 90) {
            return ROTATED_90;
        } else if (degrees == 180) {
            return ROTATED_180;
        } else if (degrees == 270) {
            return ROTATED_270;
        }

        return UNDEFINED;
    }

    public int getChromeCastCode() {
        return mChromeCastCode;
    }

    public int getDegrees() {
        return mDegrees;
    }
}
