/*
 * Guesses the character encoding of a subtitle file and reports it through a callback.
 * readEncoding streams the file through the Mozilla chardet detector. It reports "ascii" when
 * every chunk passes the ASCII check, the detector's charset when one is reported, and a
 * language-based default otherwise. A two- or three-letter language token in the file name, found
 * by getLang, refines the result: a detected "windows" charset is swapped for the code page of
 * that language's group. Hebrew and Arabic names also get their code page as the fallback.
 */
package com.altarel.IMP.activity.video.subtitles.encoding;

import android.annotation.SuppressLint;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

import com.altarel.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class EncodingReader {

    /**
     * Set by the detector observer when it reports a charset. readEncoding clears it at the start
     * of each call and reads it after DataEnd to decide whether the language fallback is needed.
     */
    private boolean mIsAlreadyFound = false;

    /**
     * Tokens are compared after lowercasing, so each list holds only lowercase two- and
     * three-letter forms.
     */
    private static final List<String> CENTRAL_AND_EASTERN_EUROPEAN_CODES = Arrays.asList("pol", "pl", "cz", "cze", "sk", "svk", "hu", "hun", "sl", "svn", "ba", "bih", "hr", "hrv", "sr", "srb", "ro", "rom", "al", "alb");
    private static final List<String> CYRILIC_CODES = Arrays.asList("ru", "rus", "bg", "bgr", "mk", "mkd");
    private static final List<String> BALTIC_CODES = Arrays.asList("ee", "est", "lv", "lva", "lt", "ltu");
    private static final List<String> TURKISH_CODES = Arrays.asList("tr", "tur");
    private static final List<String> HEBREW_CODES = Arrays.asList("heb", "he");
    private static final List<String> ARABIC_CODES = Arrays.asList("ar", "ara", "sa", "sau");
    private static final List<String> VIETNAMESE_CODES = Arrays.asList("vn", "vnm");

    @SuppressLint("DefaultLocale")
    private String getDefaultEncoding(File subtitlesFile) {
        String langCode = getLang(subtitlesFile);
        if (langCode == null) {
            return "UTF-8";
        }
        langCode = langCode.toLowerCase();
        if (HEBREW_CODES.contains(langCode)) {
            return "windows-1255";
        } else if (ARABIC_CODES.contains(langCode)) {
            return "windows-1256";
        }
        return "UTF-8";
    }

    /**
     * Returns the text after the last dot, so "movie.en.srt" gives "srt"; a name without a dot
     * gives null.
     */
    public static String getExtension(File file) {
        String fileName = file.getName();
        if (fileName.contains(".")) {
            return fileName.substring(fileName.lastIndexOf('.') + 1);
        }
        return null;
    }

    /**
     * Splits the name on '.', '-' and '_' and takes the second-to-last token if it has two or
     * three characters. "film.ru.srt" gives "ru" and "film_PL.srt" gives "PL" as written, while
     * "film.srt" gives null because "film" has four characters.
     */
    private String getLang(File file) {
        String lang = null;
        try {
            String[] nameTokens = file.getName().split("[.\\-_]");
            // A name with no separator yields a one-element array, so index length-2 is -1 and
            // throws; the catch below turns that into null.
            if (nameTokens[nameTokens.length - 2].length() == 2 || nameTokens[nameTokens.length -2].length() == 3) {
                lang = nameTokens[nameTokens.length - 2];
            }
        } catch (Exception ignored) {

        }
        return lang;
    }

    @SuppressLint("DefaultLocale")
    protected String getCharsetForLanguage(String langCode) {
        String code = langCode.toLowerCase(Locale.ROOT);
        if (CENTRAL_AND_EASTERN_EUROPEAN_CODES.contains(code)) {
            return  "windows-1250";
        }
        else if (CYRILIC_CODES.contains(code)) {
            return "windows-1251";
        }
        else if (TURKISH_CODES.contains(code)) {
            return "windows-1254";
        }
        else if (HEBREW_CODES.contains(code)) {
            return "windows-1255";
        }
        else if (ARABIC_CODES.contains(code)) {
            return "windows-1256";
        }
        else if (BALTIC_CODES.contains(code)) {
            return "windows-1257";
        }
        else if (VIETNAMESE_CODES.contains(code)) {
            return "windows-1258";
        }
        return "windows-1252";
    }

    public interface OnEncodingDetectedListener {
        void onEncodingDetected (String encoding);
    }


    /**
     * The listener is called from the detector observer or after reading ends. Any exception while
     * reading is logged and reported as UTF-8; only a failure to close the stream escapes as
     * IOException.
     */
    public void readEncoding(final File subtitlesFile, final OnEncodingDetectedListener listener) throws IOException {
        mIsAlreadyFound = false;
        BufferedInputStream in = null;
        try {
            nsDetector detector = new nsDetector(nsDetector.ALL);
            // When the detector names a windows-family charset and the file name has a language
            // token, the language's code page wins: "film.ru.srt" detected as windows-1252 is
            // reported as windows-1251. Other charsets, such as UTF-8, pass through unchanged.
            detector.Init(new nsICharsetDetectionObserver() {
                @Override
                public void Notify(String encoding) {
                    // Set before calling the listener so that the check after DataEnd knows a
                    // result was already delivered.
                    mIsAlreadyFound = true;
                    String lang = getLang(subtitlesFile);
                    if (lang != null && encoding != null && encoding.contains("windows")) {
                        encoding = getCharsetForLanguage(lang);
                    }

                    listener.onEncodingDetected(encoding);
                }
            });
            int nread;
            byte[] buf = new byte[1024];
            in = new BufferedInputStream(new FileInputStream(subtitlesFile));
            // isAscii stays true only while isAscii(...) keeps returning true. Once it returns false,
            // DoIt(...) is called on each chunk until it returns true.
            boolean isAscii = true;
            boolean done = false;
            while ((nread = in.read(buf, 0, buf.length)) != -1) {
                if (isAscii) {
                    isAscii = detector.isAscii(buf, nread);
                }
                if (!isAscii && !done) {
                    done = detector.DoIt(buf, nread, false);
                }
            }
            detector.DataEnd();
            // An empty file never enters the loop, so isAscii stays true and "ascii" is reported.
            if (isAscii) {
                listener.onEncodingDetected("ascii");
            } else if (!mIsAlreadyFound) {
                listener.onEncodingDetected(getDefaultEncoding(subtitlesFile));
            }
        } catch (Exception ex) {
            Logger.error("RP-VideoPlayer", "Error while reading file encoding", ex);
            listener.onEncodingDetected("UTF-8");
        } finally {
            if (in != null)
                in.close();
        }
    }
}
