package com.altarel.IMP.chromecast;

import java.io.File;
import java.util.Locale;

/**
 * The language of a subtitle file, from the language code before its extension
 * ("movie.en.srt" is "en"); files without one are in the device's language.
 */
public final class SubtitleLanguageResolver {
    private SubtitleLanguageResolver() {
    }

    public static String resolveLanguage(File file) {
        String name = file.getName();
        int ext = name.lastIndexOf('.');
        if (ext > 0) {
            int dot = name.lastIndexOf('.', ext - 1);
            if (dot >= 0) {
                String code = name.substring(dot + 1, ext);
                if (code.length() == 2 || code.length() == 3) {
                    return code.toLowerCase(Locale.US);
                }
            }
        }
        return Locale.getDefault().getLanguage();
    }
}
