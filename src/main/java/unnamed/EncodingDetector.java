/*
 * Guesses a file's text encoding by streaming it through the jchardet nsDetector, and reports the
 * result through an EncodingCallback. Pure ASCII content reports "ascii". A detector guess goes
 * through EncodingDetectorListener, which may replace a generic windows code page with one chosen
 * from the language code in the file name. If no guess is reported, a fallback based on the file
 * name is used, and an error reports "UTF-8". The detected flag is shared with the listener and
 * reset at the start of each run, so one instance should not run two detections at once.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import org.mozilla.intl.chardet.nsDetector;

public class EncodingDetector {
    /**
     * Set to true by the listener's Notify, and read after DataEnd to decide whether the fallback
     * is needed.
     */
    boolean detected;

    public EncodingDetector() {
        this.detected = false;
    }

    // The language code is the second-to-last dot-separated part of the file name, e.g. "movie.en.srt"
    String extractLanguageCode(final File file) {
        // Only codes of two or three characters count. For example, "movie.en.srt" gives "en" and
        // "movie.srt" gives null (because "movie" is five characters). A name without a dot throws
        // on the negative index and also returns null.
        String code = null;
        try {
            final String[] parts = file.getName().split("\\.");
            if (parts[parts.length - 2].length() == 2 || parts[parts.length - 2].length() == 3) {
                code = parts[parts.length - 2];
            }
        }
        catch (Exception ex) {}
        return code;
    }

    /**
     * Used only when the detector reported nothing. Hebrew codes get windows-1255, and every other
     * code, including null, gets UTF-8 rather than the wider table in charsetForLanguage.
     */
    private String detectCharset(final File file) {
        final String languageCode = this.extractLanguageCode(file);
        String charset;
        if ("heb".equalsIgnoreCase(languageCode) || "he".equalsIgnoreCase(languageCode)) {
            charset = "windows-1255";
        }
        else {
            charset = "UTF-8";
        }
        return charset;
    }

    private void readEncoding(final File file, final EncodingCallback encodingCallback) throws IOException {
        // Reset so that a notification from an earlier run does not suppress this run's fallback.
        this.detected = false;
        BufferedInputStream bufferedInputStream = null;
        try {
            final nsDetector detector = new nsDetector(nsDetector.ALL);
            detector.Init(new EncodingDetectorListener(this, file, encodingCallback));
            bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
            final byte[] array = new byte[1024];
            boolean isAscii = true;
            boolean done = false;
            while (true) {
                final int read = bufferedInputStream.read(array, 0, array.length);
                if (read == -1) {
                    break;
                }
                // Once any buffer is non-ASCII, isAscii stays false and later buffers go only to
                // DoIt.
                if (isAscii) {
                    isAscii = detector.isAscii(array, read);
                }
                if (!isAscii && !done) {
                    // After DoIt reports it is done, no more bytes are fed, but the loop still
                    // reads to the end of the file.
                    done = detector.DoIt(array, read, false);
                }
            }
            // DataEnd lets the detector report its final guess through the listener, which may set
            // detected before the checks below.
            detector.DataEnd();
            // An empty file never enters the detector, keeps isAscii true and reports "ascii".
            if (isAscii) {
                encodingCallback.onEncodingDetected("ascii");
            }
            else if (!this.detected) {
                encodingCallback.onEncodingDetected(this.detectCharset(file));
            }
        }
        catch (Exception ex) {
            // Any failure still yields a callback with "UTF-8". The stream is closed in finally,
            // and an IOException from close propagates.
            AppLog.warning("RP-VideoPlayer", "Error while reading file encoding", ex);
            encodingCallback.onEncodingDetected("UTF-8");
        }
        finally {
            if (bufferedInputStream != null) {
                bufferedInputStream.close();
            }
        }
    }

    private boolean isCentralEuropean(final String languageCode) {
        return "pol".equalsIgnoreCase(languageCode) || "pl".equalsIgnoreCase(languageCode) || "cz".equalsIgnoreCase(languageCode) || "cze".equalsIgnoreCase(languageCode) || "sk".equalsIgnoreCase(languageCode) || "svk".equalsIgnoreCase(languageCode) || "hu".equalsIgnoreCase(languageCode) || "hun".equalsIgnoreCase(languageCode) || "sl".equalsIgnoreCase(languageCode) || "svn".equalsIgnoreCase(languageCode) || "ba".equalsIgnoreCase(languageCode) || "bih".equalsIgnoreCase(languageCode) || "hr".equalsIgnoreCase(languageCode) || "hrv".equalsIgnoreCase(languageCode) || "sr".equalsIgnoreCase(languageCode) || "srb".equalsIgnoreCase(languageCode) || "ro".equalsIgnoreCase(languageCode) || "rom".equalsIgnoreCase(languageCode) || "al".equalsIgnoreCase(languageCode) || "alb".equalsIgnoreCase(languageCode);
    }

    private boolean isCyrillic(final String languageCode) {
        return "ru".equalsIgnoreCase(languageCode) || "rus".equalsIgnoreCase(languageCode) || "bg".equalsIgnoreCase(languageCode) || "bgr".equalsIgnoreCase(languageCode) || "mk".equalsIgnoreCase(languageCode) || "mkd".equalsIgnoreCase(languageCode);
    }

    private boolean isTurkish(final String languageCode) {
        return "tr".equalsIgnoreCase(languageCode) || "tur".equalsIgnoreCase(languageCode);
    }

    private boolean isHebrew(final String languageCode) {
        return "heb".equalsIgnoreCase(languageCode) || "he".equalsIgnoreCase(languageCode);
    }

    private boolean isArabic(final String languageCode) {
        return "sa".equalsIgnoreCase(languageCode) || "sau".equalsIgnoreCase(languageCode);
    }

    private boolean isBalticLanguage(final String languageCode) {
        return "ee".equalsIgnoreCase(languageCode) || "est".equalsIgnoreCase(languageCode) || "lv".equalsIgnoreCase(languageCode) || "lva".equalsIgnoreCase(languageCode) || "lt".equalsIgnoreCase(languageCode) || "ltu".equalsIgnoreCase(languageCode);
    }

    private boolean isVietnamese(final String languageCode) {
        return "vn".equalsIgnoreCase(languageCode) || "vnm".equalsIgnoreCase(languageCode);
    }

    protected String charsetForLanguage(final String languageCode) {
        // Uses windows-1252 for unknown or null codes. The first matching group wins, matching is
        // case-insensitive, and "ru" gives windows-1251.
        String charset = "windows-1252";
        if (this.isCentralEuropean(languageCode)) {
            charset = "windows-1250";
        }
        else if (this.isCyrillic(languageCode)) {
            charset = "windows-1251";
        }
        else if (this.isTurkish(languageCode)) {
            charset = "windows-1254";
        }
        else if (this.isHebrew(languageCode)) {
            charset = "windows-1255";
        }
        else if (this.isArabic(languageCode)) {
            charset = "windows-1256";
        }
        else if (this.isBalticLanguage(languageCode)) {
            charset = "windows-1257";
        }
        else if (this.isVietnamese(languageCode)) {
            charset = "windows-1258";
        }
        return charset;
    }

    public void detectEncoding(final File file, final EncodingCallback encodingCallback) throws IOException {
        // Reads the whole file on the calling thread before returning.
        this.readEncoding(file, encodingCallback);
    }
}
