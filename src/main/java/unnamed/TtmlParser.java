package unnamed;

import com.altarel.IMP.activity.video.subtitles.FatalParsingException;
import com.altarel.IMP.activity.video.subtitles.ParserTTML;

import java.io.File;
import java.io.IOException;

/**
 * TTML reader of the older subtitle code: ParserTTML parses, SrtParser carries the result into a SubtitleDocument.
 */
public class TtmlParser implements SubtitleParser {

    @Override
    public SubtitleDocument parse(File file, String encoding) throws IOException, SubtitleException {
        try {
            return SrtParser.toDocument(new ParserTTML().parseFile(file, encoding), "TTML", encoding);
        } catch (FatalParsingException e) {
            throw new SubtitleException(e.getMessage());
        }
    }
}
