package unnamed;

import com.altarel.IMP.activity.video.subtitles.FatalParsingException;
import com.altarel.IMP.activity.video.subtitles.ParserSTL;

import java.io.File;
import java.io.IOException;

/**
 * STL reader of the older subtitle code: ParserSTL parses, SrtParser carries the result into a SubtitleDocument.
 */
public class StlParser implements SubtitleParser {

    @Override
    public SubtitleDocument parse(File file, String encoding) throws IOException, SubtitleException {
        try {
            return SrtParser.toDocument(new ParserSTL().parseFile(file, encoding), "STL", encoding);
        } catch (FatalParsingException e) {
            throw new SubtitleException(e.getMessage());
        }
    }
}
