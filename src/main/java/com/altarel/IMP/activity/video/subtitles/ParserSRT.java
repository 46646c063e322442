/*
 * Reads and writes SubRip. parseFile walks the lines with caption as its state: null means it is
 * waiting for a timing line; otherwise text lines are appended until a blank line stores the
 * caption. toFile numbers the captions from 1 in start-time order and splits the content back on
 * <br />. open is also used by TextParser to read the other text formats.
 */
package com.altarel.IMP.activity.video.subtitles;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.BomAwareReader;

/**
 * SubRip (.srt): numbered blocks of a "start --> end" line and text lines, separated by blank lines.
 */
public class ParserSRT implements TimedTextParser {
    /**
     * find, not matches, is used with this pattern, so text around the times is tolerated, and
     * either a comma or a dot may come before the milliseconds.
     */
    private static final Pattern TIMES = Pattern.compile("(\\d+:\\d+:\\d+[,.]\\d+)\\s*-->\\s*(\\d+:\\d+:\\d+[,.]\\d+)");

    /** Opens a subtitle file as text in the given charset, dropping a byte order mark. */
    static BufferedReader open(File file, String encoding) throws IOException {
        return new BufferedReader(new BomAwareReader(new FileInputStream(file), encoding));
    }

    @Override
    public TimedTextObject parseFile(File file, String encoding) throws IOException {
        TimedTextObject tto = new TimedTextObject();
        tto.fileName = file.getAbsolutePath();
        BufferedReader br = open(file, encoding);
        try {
            Caption caption = null;
            int lineNumber = 0;
            String line;
            while ((line = br.readLine()) != null) {
                lineNumber++;
                line = line.trim();
                // Between blocks, blank lines and bare index numbers are skipped without comment;
                // any other text gets a warning with its 1-based line number.
                if (caption == null) {
                    Matcher m = TIMES.matcher(line);
                    if (m.find()) {
                        caption = new Caption();
                        caption.start = new Time("hh:mm:ss,ms", m.group(1));
                        caption.end = new Time("hh:mm:ss,ms", m.group(2));
                    } else if (line.length() > 0 && !line.matches("\\d+")) {
                        tto.warnings += "unexpected text in line " + lineNumber + ", skipped\n\n";
                    }
                } else if (line.length() == 0) {
                    tto.addCaption(caption);
                    caption = null;
                } else {
                    // Lines of one block are joined with <br />, so "Hi" and "there" become "Hi<br
                    // />there".
                    caption.content = caption.content.length() == 0 ? line : caption.content + "<br />" + line;
                }
            }
            // The last block is stored even when the file ends without a blank line.
            if (caption != null) {
                tto.addCaption(caption);
            }
        } finally {
            br.close();
        }
        // built is set only after the reader is closed; if an exception is thrown, no object is
        // returned.
        tto.built = true;
        return tto;
    }

    @Override
    public String[] toFile(TimedTextObject tto) {
        List<String> lines = new ArrayList<String>();
        int index = 1;
        // captions is a TreeMap, so its values come in ascending start-time order, and numbering
        // restarts at 1 whatever the numbers in the input were.
        for (Caption caption : tto.captions.values()) {
            lines.add(Integer.toString(index++));
            lines.add(caption.start.getSrtTime() + " --> " + caption.end.getSrtTime());
            for (String text : caption.content.split("<br />")) {
                lines.add(text);
            }
            lines.add("");
        }
        return lines.toArray(new String[lines.size()]);
    }
}
