/*
 * Parses a subtitle file once its character encoding is known and hands the resulting document to
 * the owning synchronizer.
 */
package unnamed;

import java.io.File;

/**
 * Called after subtitle file encoding is detected
 */
class SubtitleDecodeCallback implements EncodingCallback {
    final SubtitleSynchronizer owner;
    final SubtitleParser parser;
    final File file;

    SubtitleDecodeCallback(SubtitleSynchronizer owner, SubtitleParser parser, File file) {
        this.owner = owner;
        this.parser = parser;
        this.file = file;
    }
    @Override
    public void onEncodingDetected(String encoding) {
        try {
            // Until this assignment runs, subtitles stays null and the update task shows nothing;
            // if parsing throws, the previous value is kept.
            owner.subtitles = parser.parse(file, encoding);
        } catch (Exception e) {
            AppLog.warning("RP-VideoPlayer", "Decoding subtitles failed", e);
        }
    }
}
