/*
 * Reads SubViewer 2.0, with caption holding a timed caption that is waiting for its text. A times
 * line opens it, and the first non-empty line after it completes and stores it. Further text lines
 * before the next times line are ignored. [TITLE] lines set the title.
 */
package com.altarel.IMP.activity.video.subtitles;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SubViewer 2.0 (.sub): a "start,end" line in hh:mm:ss.cs, then the text, with [br] for line breaks.
 */
public class ParserSubViewer extends TextParser {
    private static final Pattern TIMES = Pattern.compile("^(\\d+:\\d+:\\d+\\.\\d+)\\s*,\\s*(\\d+:\\d+:\\d+\\.\\d+)$");

    @Override
    protected void parse(BufferedReader br, TimedTextObject tto) throws FatalParsingException, IOException {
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
                // Only one text line is taken per caption; [br] is matched in any case, so
                // "a[BR]b" becomes "a<br />b".
                caption.content = line.replaceAll("(?i)\\[br\\]", "<br />");
                tto.addCaption(caption);
                caption = null;
            }
        }
    }
}
