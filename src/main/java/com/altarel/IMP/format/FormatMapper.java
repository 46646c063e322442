/*
 * Translates format names to numeric codes through fixed switch tables, one per kind of format.
 * Each table has its own codes, so 1 is h264 for video, aac for audio and mp4 for files.
 */
package com.altarel.IMP.format;

import java.util.Locale;

/**
 * Maps the format names of a cloud media record (video_format, audio_format, file_format, or a
 * file name's extension) to the app's format codes. An unknown name gives 0.
 */
public final class FormatMapper {

    private FormatMapper() {
    }

    /**
     * Switching on a null string throws, so null becomes an empty string, which matches no case
     * and maps to 0. Trimming and lower-casing make " H264 " map to 1.
     */
    private static String norm(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.US);
    }

    public static int videoFormatFromString(String format) {
        switch (norm(format)) {
            case "h264": case "avc": case "avc1": return 1;
            case "mpeg4": case "mp4v": return 2;
            case "h263": return 3;
            case "hevc": case "h265": return 4;
            case "vp8": return 5;
            case "vp9": return 6;
            case "wmv": case "vc1": return 7;
            case "mpeg2": return 8;
            default: return 0;
        }
    }

    public static int audioFormatFromString(String format) {
        switch (norm(format)) {
            case "aac": return 1;
            case "mp3": return 2;
            case "amr": case "amr_nb": case "amr_wb": return 3;
            case "vorbis": return 4;
            case "wma": return 5;
            case "ac3": return 6;
            case "pcm": return 7;
            default: return 0;
        }
    }

    public static int fileFormatFromString(String format) {
        switch (norm(format)) {
            case "mp4": case "m4v": return 1;
            case "mov": case "quicktime": return 2;
            case "3gp": case "3gpp": return 3;
            case "avi": return 4;
            // wmv appears in the video table too, with code 7; each table is looked up on its own.
            case "wmv": case "asf": return 5;
            case "mkv": case "matroska": return 6;
            case "webm": return 7;
            case "flv": return 8;
            case "mpeg": case "mpg": case "ts": return 9;
            case "jpeg": case "jpg": return 10;
            case "png": return 11;
            case "gif": return 12;
            case "heic": return 13;
            case "mp3": return 14;
            case "m4a": return 15;
            default: return 0;
        }
    }

    public static int fileFormatFromExtension(String extension) {
        String ext = norm(extension);
        // One leading dot is dropped, so ".MP4" becomes "mp4" and maps to 1. A whole file name
        // such as "clip.mp4" is not split and gives 0.
        if (ext.startsWith(".")) {
            ext = ext.substring(1);
        }
        return fileFormatFromString(ext);
    }
}
