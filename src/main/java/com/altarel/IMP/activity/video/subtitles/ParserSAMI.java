package com.altarel.IMP.activity.video.subtitles;

import unnamed.BomAwareReader;
import com.altarel.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParserSAMI implements TimedTextParser {
    private Matcher matcherTime;
    private Matcher matcherText;

    private void init(final String fileContents) {
        matcherTime = Pattern.compile("<SYNC [a-zA-Z]*=([0-9]*?)>").matcher(fileContents);
        // The lazy group stops at the next "<SYNC" or the closing body tag, so the caption body is
        // everything between the P tag and the following sync or the end of the body.
        matcherText = Pattern.compile("<P [classCLASS]{5}=[A-Za-z]*>(.*?)(?=<SYNC|(?i:</BODY>))").matcher(fileContents);
    }

    private void processSingleSubtitle(final TimedTextObject tto, final String start, final String end, final String text) {
        final Caption caption = new Caption();
        caption.start = new Time("ms", start);
        caption.end = new Time("ms", end);
        caption.content = text.trim();
        int index = caption.start.mseconds;
        // Shift the key forward until a free start time is found
        while (tto.captions.containsKey(index)) {
            ++index;
        }
        // Three captions at 1000 ms get keys 1000, 1001 and 1002. Only the shifted ones add a
        // warning.
        if (index != caption.start.mseconds) {
            final TimedTextObject timedTextObject = tto;
            timedTextObject.warnings += "caption with same start time found...\n\n";
        }
        tto.captions.put(index, caption);
    }

    private String readFileAsString(final File file, final String charset) throws IOException {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new BomAwareReader(new FileInputStream(file), charset));
            String line;
            final StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                // readLine strips line terminators, so lines are joined with a space. This
                // lets the regexes, whose "." never crosses a newline, match a tag or caption
                // split over several lines.
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(line);
            }
            return sb.toString();
        }
        catch (Exception e) {
            Logger.e("RP-VideoPlayer", "Error while reading subtitles file: " + file.getAbsolutePath(), e);
            throw e;
        }
        finally {
            try {
                if (br != null) {
                    br.close();
                }
            }
            catch (IOException ex) {}
        }
    }

    @Override
    public TimedTextObject parseFile(final File file, final String charset) throws IOException {
        final TimedTextObject timedTextObject = new TimedTextObject();
        timedTextObject.fileName = file.getAbsolutePath();
        this.init(this.readFileAsString(file, charset));
        String lastText = "";
        String lastTime = "0";
        boolean isFirstInEntry = true;
        // Both matchers advance in lockstep, so the n-th SYNC time pairs with the n-th P text. The
        // loop ends as soon as either runs out.
        while (matcherTime.find() && matcherText.find()) {
            try {
                if (isFirstInEntry) {
                    isFirstInEntry = false;
                    lastTime = matcherTime.group(1);
                    lastText = matcherText.group(1);
                } else {
                    final String regText = matcherText.group(1);
                    final String regTime = matcherTime.group(1);

                    // A "&nbsp;" entry marks the end of the previous caption
                    if (regText.contains("&nbsp;")) {
                        if (!lastText.contains("&nbsp;")) {
                            processSingleSubtitle(timedTextObject, lastTime, regTime, lastText);
                        }
                        lastText = regText;
                        continue;
                    }

                    // A non-blank entry also ends the pending caption, which is stored before
                    // being replaced.
                    if (!lastText.contains("&nbsp;")) {
                        processSingleSubtitle(timedTextObject, lastTime, regTime, lastText);
                    }
                    lastText = regText;
                    lastTime = regTime;
                }
            }
            catch (Exception e) {
                // A failing entry is logged and skipped, and parsing goes on with the next pair.
                Logger.e("RP-VideoPlayer", "Error while parsing subtitles, skipping current caption", e);
            }

        }
        timedTextObject.built = true;
        return timedTextObject;
    }

    @Override
    public String[] toFile(final TimedTextObject tto) {
        throw new UnsupportedOperationException();
    }

}
