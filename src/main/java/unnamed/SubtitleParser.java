/*
 * Parses a subtitle file in the given encoding into a SubtitleDocument, and may fail with
 * IOException or SubtitleException.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

public interface SubtitleParser {
    SubtitleDocument parse(final File file, final String encoding) throws IOException, SubtitleException;
}
