package com.altarel.IMP.realtimes;

/**
 * How one segment joins the story: the intro (title card, fading in), a cut after the previous
 * segment, or a blend that overlaps the previous segment for a duration.
 */
public class SegmentInstruction {

    public enum Kind {
        INTRO,
        CUT,
        BLEND
    }

    private final Kind kind;
    private final Segment previous;
    private final Segment segment;
    private final long duration;

    private SegmentInstruction(Kind kind, Segment previous, Segment segment, long duration) {
        this.kind = kind;
        this.previous = previous;
        this.segment = segment;
        this.duration = duration;
    }

    /** The first segment, fading in over fadeDuration ms. */
    public static SegmentInstruction createIntro(Segment segment, long fadeDuration) {
        return new SegmentInstruction(Kind.INTRO, null, segment, fadeDuration);
    }

    public static SegmentInstruction createCut(Segment segment) {
        return new SegmentInstruction(Kind.CUT, null, segment, 0);
    }

    /** segment starts blendDuration ms before previous ends, cross-fading over the overlap. */
    public static SegmentInstruction createBlend(Segment previous, Segment segment, long blendDuration) {
        return new SegmentInstruction(Kind.BLEND, previous, segment, blendDuration);
    }

    public Kind getKind() {
        return kind;
    }

    public Segment getPrevious() {
        return previous;
    }

    public Segment getSegment() {
        return segment;
    }

    /** Fade (intro) or overlap (blend) length in ms; 0 for a cut. */
    public long getDuration() {
        return duration;
    }
}
