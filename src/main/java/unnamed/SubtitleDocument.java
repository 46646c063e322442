/*
 * Holds one parsed subtitle file: source metadata, captions in a TreeMap sorted by Integer key,
 * named styles and regions, and an error count with a log. getLines turns it into text lines with
 * SrtParser, and rebuildStyleIndex recomputes the styles from the captions.
 */
package unnamed;

import com.altarel.IMP.activity.video.subtitles.Region;

import java.util.Hashtable;
import java.util.TreeMap;

public class SubtitleDocument {
    protected SubtitleDocument() {
        this.fatal = false;
        this.errorCount = 0;
        this.styles = new Hashtable<String, CaptionStyle>();
        this.regions = new Hashtable<String, Region>();
        this.cues = new TreeMap<Integer, Caption>();
        this.errorLog = "List of non fatal errors produced during parsing:\n\n";
    }

    public String path;
    public String format;
    public String encoding;
    public String language;
    public String name;
    public boolean fatal;
    public int errorCount;
    public boolean hasErrors;
    public Hashtable<String, CaptionStyle> styles;
    public Hashtable<String, Region> regions;
    public TreeMap<Integer, Caption> cues;
    public String errorLog;

    public String[] getLines() {
        // A new SrtParser is created on every call.
        return new SrtParser().toLines(this);
    }

    /**
     * Replaces the style table with only the styles that captions reference, so unreferenced
     * styles are dropped. When several captions share a style id, the first in key order supplies
     * the entry, and captions without meta add nothing.
     */
    protected void rebuildStyleIndex() {
        final Hashtable<String, CaptionStyle> styles = new Hashtable<String, CaptionStyle>();
        String styleId;
        for (final Caption caption : this.cues.values()) {
            if (caption.meta != null) {
                styleId = caption.meta.id;
                if (styles.containsKey(styleId)) {
                    continue;
                }
                styles.put(styleId, caption.meta);
            }
        }
        this.styles = styles;
    }
}
