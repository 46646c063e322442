/*
 * Rotations with a code and a degree value, looked up from either one. UNDEFINED and ROTATED_0
 * share code 0 and 0 degrees; any unknown value maps to UNDEFINED.
 */
package unnamed;

public enum VideoRotation {

    UNDEFINED(0, 0),
    ROTATED_0(0, 0),
    ROTATED_90(1, 90),
    ROTATED_180(2, 180),
    ROTATED_270(3, 270);

    private int code;
    private int degrees;

    private VideoRotation(int code, int degrees) {
        this.code = code;
        this.degrees = degrees;
    }

    public static VideoRotation fromDegrees(int degrees) {

        return (degrees == 0) ? ROTATED_0 :
                (degrees == 90) ? ROTATED_90 :
                        (degrees == 180) ? ROTATED_180 :
                                (degrees == 270) ? ROTATED_270 :
                                        UNDEFINED;
    }

    public static VideoRotation fromCode(int code) {

        // Without this, the loop would return UNDEFINED, which also has code 0 and comes first in
        // values().
        if (code == 0) {
            return ROTATED_0;
        }

        for (VideoRotation v : values()) {
            if (v.getCode() == code) {
                return v;
            }
        }

        return UNDEFINED;
    }

    public int getCode() {
        return this.code;
    }

    public int getDegrees() {
        return this.degrees;
    }
}
