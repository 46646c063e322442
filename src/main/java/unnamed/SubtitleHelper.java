/*
 * Builds parsers and display labels for subtitle tracks. createParser picks a parser class from
 * the file's format and returns null for VTT and UNKNOWN, which have no branch. describe labels a
 * selected track by its language name and any other track by its file name. The language name is
 * resolved through the JDK locale tables, with a small map of codes as a fallback.
 */
package unnamed;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SubtitleHelper {

    /**
     * Maps codes whose display name the default locale cannot resolve to locales that can.
     */
    private static Map<String, Locale> localeOverrides = new HashMap<>();

    static {
        localeOverrides.put("ger", new Locale("de"));
        localeOverrides.put("fre", new Locale("fr"));
    }

    /**
     * Get appropriate subtitle description
     * Description is the language name for selected subtitles if it can be resolved in current locale,
     * the filename otherwise
     */
    public static String describe(SubtitleTrack subtitle) {
        return subtitle.isSelected() ? languageName(subtitle) : fileName(subtitle);
    }

    private static Locale resolveLocale(String language) {
        Locale cl = new Locale(language);
        // An unknown code's display language comes back as the code itself, which marks it as
        // unresolved; the override map then decides and may yield null.
        if (cl.getDisplayLanguage(Locale.getDefault()).equals(cl.getLanguage())) {
            // Try to resolve by locale overrides
            cl = localeOverrides.get(language);
        }
        return cl;
    }
    public static SubtitleParser createParser(File file) {
        final SubtitleFormat fmt = SubtitleFormat.fromFile(file);
        if (fmt.equals(SubtitleFormat.SRT)) return new SrtParser();
        if (fmt.equals(SubtitleFormat.ASS) || fmt.equals(SubtitleFormat.SSA)) {
            return new SsaParser();
        }
        if (fmt.equals(SubtitleFormat.SCC)) {
            return new SccParser();
        }
        if (fmt.equals(SubtitleFormat.STL)) {
            return new StlParser();
        }

        if (fmt.equals(SubtitleFormat.TTML)) {
            return new TtmlParser();
        }
        if (fmt.equals(SubtitleFormat.SUB)) {
            return new SubParser();
        }
        if (fmt.equals(SubtitleFormat.SMI)) {
            return new SamiParser();
        }

        return null;
    }

    private static String languageName(SubtitleTrack subtitle) {
        String desc = subtitle.getFile().getName();
        final String language = subtitle.getLanguage();
        // Without a language, or when no locale resolves, the file name remains the description.
        if (language != null) {
            Locale cl = resolveLocale(language);
            if (cl != null) {
                desc = cl.getDisplayLanguage(Locale.getDefault());
            }
        }
        return desc;
    }

    private static String fileName(SubtitleTrack subtitle) {
        return subtitle.getFile().getName();
    }

}
