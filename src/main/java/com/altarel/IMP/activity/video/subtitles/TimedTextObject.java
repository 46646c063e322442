package com.altarel.IMP.activity.video.subtitles;

import java.util.Hashtable;
import java.util.TreeMap;

/**
 * The parsed subtitle file: captions keyed by their start time in milliseconds, regions by id, and the
 * warnings collected while parsing.
 */
public class TimedTextObject {
    public String fileName;
    public String title = "";
    public Hashtable<String, Region> regions = new Hashtable<String, Region>();
    public TreeMap<Integer, Caption> captions = new TreeMap<Integer, Caption>();
    public String warnings = "List of non fatal errors produced during parsing:\n\n";
    public boolean built;

    /** Stores the caption under its start time, shifting the key forward past captions already there. */
    void addCaption(Caption caption) {
        int key = caption.start.mseconds;
        while (captions.containsKey(key)) {
            key++;
        }
        if (key != caption.start.mseconds) {
            warnings += "caption with same start time found...\n\n";
        }
        captions.put(key, caption);
    }
}
