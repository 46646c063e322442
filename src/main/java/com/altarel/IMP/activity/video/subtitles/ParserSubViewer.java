package com.altarel.IMP.activity.video.subtitles;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SubViewer 2.0 (.sub): a "start,end" line in hh:mm:ss.cs, then the text, with [br] for line breaks.
 */
public class ParserSubViewer implements TimedTextParser {
    private static final Pattern TIMES = Pattern.compile("^(\\d+:\\d+:\\d+\\.\\d+)\\s*,\\s*(\\d+:\\d+:\\d+\\.\\d+)$");

    @Override
    public TimedTextObject parseFile(File file, String encoding) throws FatalParsingException, IOException {
        TimedTextObject tto = new TimedTextObject();
        tto.fileName = file.getAbsolutePath();
        BufferedReader br = ParserSRT.open(file, encoding);
        try {
            Caption caption = null;
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                Matcher m = TIMES.matcher(line);
                if (m.matches()) {
                    caption = new Caption();
                    caption.start = new Time("h:mm:ss.cs", m.group(1));
                    caption.end = new Time("h:mm:ss.cs", m.group(2));
                } else if (line.startsWith("[TITLE]")) {
                    tto.title = line.substring(7).trim();
                } else if (caption != null && line.length() > 0) {
                    caption.content = line.replaceAll("(?i)\\[br\\]", "<br />");
                    tto.addCaption(caption);
                    caption = null;
                }
            }
        } finally {
            br.close();
        }
        tto.built = true;
        return tto;
    }

    @Override
    public String[] toFile(TimedTextObject tto) {
        throw new UnsupportedOperationException();
    }
}
