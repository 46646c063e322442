/*
 * Receives nsDetector's charset guess for one file, marks the owning EncodingDetector as detected,
 * and forwards a charset to that file's callback.
 */
package unnamed;

import java.io.File;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

class EncodingDetectorListener implements nsICharsetDetectionObserver {
    final EncodingDetector detector;
    final File file;
    final EncodingCallback callback;

    EncodingDetectorListener(final EncodingDetector detector, final File file, final EncodingCallback callback) {
        this.detector = detector;
        this.file = file;
        this.callback = callback;
    }

    // A generic windows code page is refined by the language code in the file name
    @Override
    public void Notify(final String s) {
        this.detector.detected = true;
        final String languageCode = this.detector.extractLanguageCode(this.file);
        String charset;
        // For example, a "windows-1252" guess for "film.pl.srt" yields "pl" and becomes
        // windows-1250. A non-windows guess, or a name without a language code, is passed on
        // unchanged.
        if (languageCode != null && s != null && s.contains("windows")) {
            charset = this.detector.charsetForLanguage(languageCode);
        }
        else {
            charset = s;
        }
        this.callback.onEncodingDetected(charset);
    }
}
