package com.altarel.IMP.activity.video.subtitles;

/**
 * One timed caption: its start and end, the region it is shown in, and its text.
 */
public class Caption {
    public Region region;
    public Time start;
    public Time end;
    /** The text to show, as HTML; lines are separated by "&lt;br /&gt;". */
    public String content = "";
}
