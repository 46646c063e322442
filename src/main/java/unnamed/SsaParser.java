package unnamed;

import com.altarel.IMP.activity.video.subtitles.FatalParsingException;
import com.altarel.IMP.activity.video.subtitles.ParserASS;

import java.io.File;
import java.io.IOException;

/**
 * SSA reader of the older subtitle code: ParserASS parses, SrtParser carries the result into a SubtitleDocument.
 */
public class SsaParser implements SubtitleParser {

    @Override
    public SubtitleDocument parse(File file, String encoding) throws IOException, SubtitleException {
        try {
            return SrtParser.toDocument(new ParserASS().parseFile(file, encoding), "SSA", encoding);
        } catch (FatalParsingException e) {
            throw new SubtitleException(e.getMessage());
        }
    }
}
