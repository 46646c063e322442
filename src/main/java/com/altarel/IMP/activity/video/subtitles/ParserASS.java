/*
 * Reads ASS/SSA subtitle text line by line and tracks which bracketed section it is in, so only
 * Dialogue lines inside [Events] become captions. A Format line in that section replaces the
 * default field order, and each later Dialogue line is split and indexed by that order. Title
 * lines are taken from any section. Each caption is stored through tto.addCaption, which shifts
 * equal start times apart.
 */
package com.altarel.IMP.activity.video.subtitles;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Advanced SubStation Alpha / SubStation Alpha (.ass, .ssa): the "Dialogue:" lines of the [Events] section,
 * read in the field order its "Format:" line gives. Override tags in braces are dropped and \N breaks lines.
 */
public class ParserASS extends TextParser {

    @Override
    protected void parse(BufferedReader br, TimedTextObject tto) throws FatalParsingException, IOException {
        boolean inEvents = false;
        // Default column order, used when [Events] has no Format line before its first Dialogue
        // line.
        List<String> format = Arrays.asList("Marked", "Start", "End", "Style", "Name", "MarginL", "MarginR", "MarginV", "Effect", "Text");
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("[")) {
                // Every section header resets the flag, so Format or Dialogue lines under [Styles]
                // or any other section are ignored.
                inEvents = line.equalsIgnoreCase("[Events]");
            } else if (line.startsWith("Title:")) {
                tto.title = line.substring(6).trim();
            } else if (inEvents && line.startsWith("Format:")) {
                // Spaces are removed so the names compare equal to "Start", "End" and "Text" in
                // the lookups below.
                format = Arrays.asList(line.substring(7).replace(" ", "").split(","));
            } else if (inEvents && line.startsWith("Dialogue:")) {
                // The split limit keeps commas inside the last column: with ten format fields,
                // "0,0:00:01.00,...,Hello, world" gives ten fields with "Hello, world" whole.
                String[] fields = line.substring(9).trim().split(",", format.size());
                int start = format.indexOf("Start"), end = format.indexOf("End"), text = format.indexOf("Text");
                // This is checked on every Dialogue line, and a format without one of these
                // columns aborts the whole parse.
                if (start < 0 || end < 0 || text < 0) {
                    throw new FatalParsingException("Format line lacks Start, End or Text: " + format);
                }
                if (fields.length < format.size()) {
                    tto.warnings += "incomplete dialogue line skipped: " + line + "\n\n";
                    continue;
                }
                Caption caption = new Caption();
                caption.start = new Time("h:mm:ss.cs", fields[start]);
                caption.end = new Time("h:mm:ss.cs", fields[end]);
                // Brace tags go first, so "{\i1}Hi\Nthere" becomes "Hi<br />there".
                caption.content = fields[text].replaceAll("\\{[^}]*\\}", "").replace("\\N", "<br />").replace("\\n", "<br />").replace("\\h", " ");
                tto.addCaption(caption);
            }
        }
    }
}
