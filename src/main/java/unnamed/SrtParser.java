package unnamed;

import com.altarel.IMP.activity.video.subtitles.ParserSRT;
import com.altarel.IMP.activity.video.subtitles.TimedTextObject;
import com.altarel.IMP.activity.video.subtitles.Time;

import java.io.File;
import java.io.IOException;

/**
 * SubRip reader and writer of the older subtitle code. The parsing is ParserSRT's; the result is carried
 * over into a SubtitleDocument. The other parsers of this code hand on to their ParserXXX the same way.
 */
public class SrtParser implements SubtitleParser {

    @Override
    public SubtitleDocument parse(File file, String encoding) throws IOException, SubtitleException {
        return toDocument(new ParserSRT().parseFile(file, encoding), "SRT", encoding);
    }

    static SubtitleDocument toDocument(TimedTextObject tto, String format, String encoding) {
        SubtitleDocument document = new SubtitleDocument();
        document.path = tto.fileName;
        document.format = format;
        document.encoding = encoding;
        document.name = tto.title;
        document.regions.putAll(tto.regions);
        for (java.util.Map.Entry<Integer, com.altarel.IMP.activity.video.subtitles.Caption> e : tto.captions.entrySet()) {
            Caption caption = new Caption();
            caption.start = new TimeCode("ms", Integer.toString(e.getValue().start.mseconds));
            caption.end = new TimeCode("ms", Integer.toString(e.getValue().end.mseconds));
            caption.text = e.getValue().content;
            document.cues.put(e.getKey(), caption);
        }
        // Both logs start with the same header, so only added warnings make them differ.
        document.hasErrors = !tto.warnings.equals(document.errorLog);
        document.errorLog = tto.warnings;
        return document;
    }

    /** The document as the lines of an SRT file. */
    public String[] toLines(SubtitleDocument document) {
        TimedTextObject tto = new TimedTextObject();
        for (java.util.Map.Entry<Integer, Caption> e : document.cues.entrySet()) {
            com.altarel.IMP.activity.video.subtitles.Caption caption = new com.altarel.IMP.activity.video.subtitles.Caption();
            caption.start = new Time("ms", Integer.toString(e.getValue().start.millis));
            caption.end = new Time("ms", Integer.toString(e.getValue().end.millis));
            caption.content = e.getValue().text;
            tto.captions.put(e.getKey(), caption);
        }
        return new ParserSRT().toFile(tto);
    }
}
