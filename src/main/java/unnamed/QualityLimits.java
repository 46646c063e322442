/*
 * Looks up a bitrate for one of three fixed values and returns -1 for any other input, so 1000
 * gives -1.
 */
package unnamed;

public class QualityLimits {
    public static int bitrateFor(final int value) {
        int result = -1;
        switch (value) {
            case 900: {
                result = 2000;
                break;
            }
            case 1500: {
                result = 6000;
                break;
            }
            case 2500: {
                result = 12000;
                break;
            }
        }
        return result;
    }
}
