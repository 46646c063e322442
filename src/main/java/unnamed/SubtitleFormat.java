/*
 * Maps a subtitle file to its format using the text after the last dot in its name, compared
 * case-insensitively; any unrecognised extension gives UNKNOWN.
 */
package unnamed;

import java.io.File;

/**
 * Supported subtitle formats
 */
public enum SubtitleFormat {
    SRT, VTT, SUB, ASS, SSA, SCC, STL, TTML, SMI, UNKNOWN;
    public static SubtitleFormat fromFile (File file) {
        final String name = file.getName();
        // With no dot, lastIndexOf returns -1, so the whole name is used; e.g. "movie.en.SRT"
        // yields "SRT", which maps to SRT.
        final String extension = name.substring(name.lastIndexOf('.') + 1);
        return fromExtension(extension);
    }

    public static SubtitleFormat fromExtension(String extension) {
        if ("srt".equalsIgnoreCase(extension)) return SRT;
        if ("vtt".equalsIgnoreCase(extension)) return VTT;
        if ("sub".equalsIgnoreCase(extension)) return SUB;
        if ("ass".equalsIgnoreCase(extension)) return ASS;
        if ("ssa".equalsIgnoreCase(extension)) return SSA;
        if ("scc".equalsIgnoreCase(extension)) return SCC;
        if ("stl".equalsIgnoreCase(extension)) return STL;
        if ("ttml".equalsIgnoreCase(extension)) return TTML;
        if ("smi".equalsIgnoreCase(extension)) return SMI;
        return UNKNOWN;
    }
}
