/*
 * Reads Spruce STL line by line; each remaining line is a complete caption, and lines that do not
 * match the pattern are skipped with a warning. Frame counts are converted to milliseconds by Time
 * at 25 frames a second.
 */
package com.altarel.IMP.activity.video.subtitles;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Spruce STL (.stl): "hh:mm:ss:ff , hh:mm:ss:ff , text" lines at 25 frames a second, "|" breaking lines;
 * "$" lines are settings and "//" lines comments.
 */
public class ParserSTL extends TextParser {
    /**
     * The separator before the frames may be ':', ';' or '.'. The third group takes everything
     * after the second comma, so commas in the text are kept.
     */
    private static final Pattern LINE = Pattern.compile("^(\\d+:\\d+:\\d+[:;.]\\d+)\\s*,\\s*(\\d+:\\d+:\\d+[:;.]\\d+)\\s*,(.*)$");

    @Override
    protected void parse(BufferedReader br, TimedTextObject tto) throws FatalParsingException, IOException {
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("$") || line.startsWith("//")) {
                continue;
            }
            Matcher m = LINE.matcher(line);
            if (!m.matches()) {
                tto.warnings += "unexpected line skipped: " + line + "\n\n";
                continue;
            }
            Caption caption = new Caption();
            // Appending "/25" gives the form Time expects: "00:00:01:12/25" is 1000 + round(12 *
            // 1000 / 25) = 1480 ms.
            caption.start = new Time("h:m:s:f/fps", m.group(1) + "/25");
            caption.end = new Time("h:m:s:f/fps", m.group(2) + "/25");
            caption.content = m.group(3).trim().replace("|", "<br />");
            tto.addCaption(caption);
        }
    }
}
