package unnamed;

import com.altarel.IMP.activity.video.subtitles.FatalParsingException;
import com.altarel.IMP.activity.video.subtitles.ParserSubViewer;

import java.io.File;
import java.io.IOException;

/**
 * SUB reader of the older subtitle code: ParserSubViewer parses, SrtParser carries the result into a SubtitleDocument.
 */
public class SubParser implements SubtitleParser {

    @Override
    public SubtitleDocument parse(File file, String encoding) throws IOException, SubtitleException {
        try {
            return SrtParser.toDocument(new ParserSubViewer().parseFile(file, encoding), "SUB", encoding);
        } catch (FatalParsingException e) {
            throw new SubtitleException(e.getMessage());
        }
    }
}
