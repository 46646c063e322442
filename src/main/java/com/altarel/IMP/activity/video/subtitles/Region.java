package com.altarel.IMP.activity.video.subtitles;

/**
 * A named screen area that captions can be placed in (TTML regions), in percent of the video size.
 */
public class Region {
    public String id;
    public float x;
    public float y;
    public float width = 100;
    public float height = 100;

    public Region(String id) {
        this.id = id;
    }
}
