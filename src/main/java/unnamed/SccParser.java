package unnamed;

import com.altarel.IMP.activity.video.subtitles.FatalParsingException;
import com.altarel.IMP.activity.video.subtitles.ParserSCC;

import java.io.File;
import java.io.IOException;

/**
 * SCC reader of the older subtitle code: ParserSCC parses, SrtParser carries the result into a SubtitleDocument.
 */
public class SccParser implements SubtitleParser {

    @Override
    public SubtitleDocument parse(File file, String encoding) throws IOException, SubtitleException {
        try {
            return SrtParser.toDocument(new ParserSCC().parseFile(file, encoding), "SCC", encoding);
        } catch (FatalParsingException e) {
            throw new SubtitleException(e.getMessage());
        }
    }
}
