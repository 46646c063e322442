package com.altarel.IMP.activity.video.subtitles;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Scenarist Closed Captions (.scc): "hh:mm:ss:ff" (29.97 frames a second) followed by CEA-608 byte pairs in
 * hex. Pop-on captions are followed: text is loaded after "resume caption loading", shown from "end of
 * caption" and hidden by "erase displayed memory" or by the next caption shown. A row preamble starts a new
 * line; other control codes are skipped.
 */
public class ParserSCC extends TextParser {

    @Override
    protected void parse(BufferedReader br, TimedTextObject tto) throws FatalParsingException, IOException {
        String line = br.readLine();
        if (line == null || !line.trim().startsWith("Scenarist_SCC")) {
            throw new FatalParsingException("Missing Scenarist_SCC header");
        }
        StringBuilder loading = new StringBuilder();
        Caption shown = null;
        String lastCode = null;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }
            String[] words = line.split("\\s+");
            Time time = new Time("h:m:s:f/fps", words[0] + "/29.97");
            int frame = 0;
            for (int w = 1; w < words.length; w++, frame++) {
                String code = words[w].toLowerCase();
                if (code.length() != 4) {
                    continue;
                }
                int at = time.mseconds + Math.round(frame * 1000 / 29.97f);
                int b1 = Integer.parseInt(code.substring(0, 2), 16) & 0x7f;
                int b2 = Integer.parseInt(code.substring(2), 16) & 0x7f;
                if (b1 >= 0x10 && b1 <= 0x1f) {
                    // control codes are sent twice; the repeat is dropped
                    if (code.equals(lastCode)) {
                        lastCode = null;
                        continue;
                    }
                    lastCode = code;
                    int c = ((b1 & 0x17) << 8) | b2;
                    if (c == 0x142f) { // end of caption: show what was loaded
                        if (shown != null) {
                            shown.end = new Time("ms", Integer.toString(at));
                            tto.addCaption(shown);
                        }
                        shown = new Caption();
                        shown.start = new Time("ms", Integer.toString(at));
                        shown.content = loading.toString().trim();
                        loading.setLength(0);
                    } else if (c == 0x142c) { // erase displayed memory
                        if (shown != null) {
                            shown.end = new Time("ms", Integer.toString(at));
                            tto.addCaption(shown);
                            shown = null;
                        }
                    } else if (c == 0x142e) { // erase non-displayed memory
                        loading.setLength(0);
                    } else if (b2 >= 0x40 && loading.length() > 0 && !loading.toString().endsWith("<br />")) {
                        loading.append("<br />"); // row preamble
                    }
                } else {
                    lastCode = null;
                    if (b1 >= 0x20) {
                        loading.append((char) b1);
                    }
                    if (b2 >= 0x20) {
                        loading.append((char) b2);
                    }
                }
            }
        }
        if (shown != null) {
            tto.warnings += "last caption was never erased, dropped\n\n";
        }
    }
}
