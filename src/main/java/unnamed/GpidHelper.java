package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

public class GpidHelper {

	private static boolean debugLogging = false;

    public static final String createGpid(MediaItem item) { return createGpidForId(item, item.getFileSize()); }
    public static final String createGpidForId(MediaItem item, long id) { return buildGpid(item.getFileName(), Long.toString(id));  }
    /**
     * Validates before building, so invalid input returns null without the error log.
     */
    public static final String createGpidFromParts(final String fileName, long id) {
        String gpid = null;
        if (fileName != null && fileName.length() > 0 && id > 0) {
            gpid = buildGpid(fileName, String.valueOf(id));
        }
        return gpid;
    }

    public static final String buildGpid(String fileName, String id) {
        String gpid = null;

        boolean bNonZeroLengthStrName = (fileName != null && fileName.length() > 0);

        boolean bNonZeroLengthStrId = (id != null && id.length() > 0);

        // id must be numeric: a non-empty string that is not a number throws
        // NumberFormatException, and "0" or a negative value gives null.
        boolean bNonZeroId = (bNonZeroLengthStrId && Long.parseLong(id) > 0);

        if (bNonZeroLengthStrName && bNonZeroId) {
            if (debugLogging) {
                AppLog.debug("RP-MediaAPIHelper", "globalPersistentId : dnl://" + id + "/" + fileName);
            }
            gpid = "dnl://" + id + "/" + fileName;
        }

        if (gpid == null) {
            AppLog.error("RP-MediaAPIHelper", "Generated GPID is null");
        }
        return gpid;
    }

    /**
     * An item without a stored id counts as matching as long as a valid id can be built. Only a
     * differing stored id, or one that cannot be built, gives false.
     */
    public static boolean hasMatchingGpid(MediaItem item) {
        boolean match = true;
        String gpid = createGpid(item);

        if (gpid == null) {
            match = false;
        } else {
            String itemGpid = item.getGlobalPersistentId();
            if (itemGpid != null && itemGpid.compareTo(gpid) != 0) {
                match = false;
            }
        }

        return match;
    }

    /**
     * Same rule as hasMatchingGpid, with the caller's id in place of the file size.
     */
    public static boolean hasMatchingGpidForId(MediaItem item, long id) {
        boolean match = true;
        String gpid = createGpidForId(item, id);

        if (gpid == null) {
            match = false;
        } else {
            String itemGpid = item.getGlobalPersistentId();
            if (itemGpid != null && itemGpid.compareTo(gpid) != 0) {
                match = false;
            }
        }

        return match;
    }
}
