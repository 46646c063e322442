package com.altarel.IMP.device;

import java.security.MessageDigest;

/**
 * The global id of a media file across devices, from its name and size: the same file uploaded
 * from two phones gets the same id.
 */
public final class PidCalculator {

    private PidCalculator() {
    }

    public static String calculateGlobalPid(String fileName, String fileSize) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(((fileName == null ? "" : fileName.toLowerCase(java.util.Locale.US)) + ":"
                    + (fileSize == null ? "" : fileSize)).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
