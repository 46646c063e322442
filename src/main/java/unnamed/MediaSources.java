package unnamed;

/**
 * Maps the "source" names that cloud metadata carries to the library's file origin flags
 * (1 device, 2 Facebook photo, 4 web video, 8 cloud download, 64 Facebook video, 128 saved copy).
 */
public final class MediaSources {

    private MediaSources() {
    }

    /** Unknown or empty names count as the device origin, 1. */
    public static int toFileOrigin(String source) {
        if (source == null) {
            return 1;
        }
        String s = source.toLowerCase();
        if (s.equals("facebook") || s.equals("facebook_photo")) {
            return 2;
        } else if (s.equals("webvideos") || s.equals("web")) {
            return 4;
        } else if (s.equals("cloud")) {
            return 8;
        } else if (s.equals("facebook_video")) {
            return 64;
        } else if (s.equals("save") || s.equals("saved")) {
            return 128;
        }
        return 1;
    }
}
