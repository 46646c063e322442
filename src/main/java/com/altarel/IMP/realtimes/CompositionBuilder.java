/*
 * Turns an ordered list of segment instructions into a playable composition. build walks the
 * instructions once and keeps three running values: the active visual track, the end time of the
 * last segment (cursor) and the start of the composited span not yet written. Each new segment
 * goes on the other track from the one before it, so a blend can overlap the two. The composition
 * track gets one frame for each fade-in, pass-through or blend span. One audio section covers the
 * visual length, and the result is trimmed to the target length when one is given.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.BlankVisualSection;
import com.altarel.IMP.realtimes.compositor.CompositedFrame;
import com.altarel.IMP.realtimes.compositor.CompositionTrack;
import com.altarel.IMP.realtimes.compositor.SectionTimeline;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays the segments of a story out on the two visual tracks (alternating, so that neighbours can
 * overlap), builds the composition track that says which track shows when and how it fades, and
 * puts the audio under the whole story.
 */
public class CompositionBuilder {
    private final HelixVideoTranscoder.Profile profile;
    private final RealTimesFilter filter;

    public CompositionBuilder(HelixVideoTranscoder.Profile profile, RealTimesFilter filter) {
        this.profile = profile;
        this.filter = filter;
    }

    /**
     * @param instructions   how each segment joins, the intro first
     * @param overlays       sections drawn over the story (none yet: may be null)
     * @param targetDuration the story's length in ms, or -1 to keep the segments' full length
     * @param audioSegment   the story's sound, or null for none
     * @param audioAssetType where the sound comes from
     */
    public Composition build(List<SegmentInstruction> instructions, List<VisualTrackSection> overlays,
                             long targetDuration, AudioSegment audioSegment, Theme.AudioAssetType audioAssetType) {
        // Track indexes 0 and 1 match the frontSectionIndex values written into the composited
        // frames below.
        SectionTimeline[] tracks = {new SectionTimeline(0), new SectionTimeline(1)};
        CompositionTrack compositionTrack = new CompositionTrack();
        List<SectionTimeline> timelines = new ArrayList<SectionTimeline>();
        timelines.add(tracks[0]);
        timelines.add(tracks[1]);

        int trackIndex = 0;
        int cursor = 0;          // end of the previous segment
        int frameStart = 0;      // start of the pass-through span still open
        for (int i = 0; i < instructions.size(); i++) {
            SegmentInstruction instruction = instructions.get(i);
            Segment segment = instruction.getSegment();
            int duration = (int) segment.getDuration();
            int start;
            // The intro always sits at time 0, and its fade is clipped to the segment's length.
            // With a 500 ms fade on a 3000 ms intro, frame 0-500 fades track 0 in, and the span
            // from 500 stays open.
            if (instruction.getKind() == SegmentInstruction.Kind.INTRO) {
                start = 0;
                int fade = (int) Math.min(instruction.getDuration(), duration);
                if (fade > 0) {
                    compositionTrack.addFrame(new CompositedFrame(0, fade, 0, RealTimesTransition.ALPHA_FADE_IN, 0f, 1f));
                }
                frameStart = fade;
            } else {
                // The overlap is capped by the span still open (cursor - frameStart), so a blend
                // never reaches back into the previous fade or blend frame. Example: cursor 3000,
                // frameStart 500, blend 1000, segment 4000 gives min(1000, 4000, 2500) = 1000.
                int overlap = instruction.getKind() == SegmentInstruction.Kind.BLEND
                        ? (int) Math.min(instruction.getDuration(), Math.min(duration, cursor - frameStart)) : 0;
                start = cursor - overlap;
                int previousTrack = trackIndex;
                trackIndex = 1 - trackIndex;
                // The open span runs on the outgoing track until the new segment starts. In the
                // example this writes a pass-through frame 500-2000 on track 0, a blend 2000-3000
                // fading track 0 from 1 to 0, and the new section 2000-6000 on track 1.
                if (start > frameStart) {
                    compositionTrack.addFrame(new CompositedFrame(frameStart, start, previousTrack, RealTimesTransition.PASS_THROUGH, 1f, 1f));
                }
                if (overlap > 0) {
                    compositionTrack.addFrame(new CompositedFrame(start, cursor, previousTrack, RealTimesTransition.BLEND, 1f, 0f));
                }
                frameStart = cursor;
            }
            tracks[trackIndex].addSection(createSection(segment, start, start + duration));
            cursor = start + duration;
        }
        // Closes the last open span on the final segment's track. In the example that is 3000-6000
        // on track 1.
        if (cursor > frameStart) {
            compositionTrack.addFrame(new CompositedFrame(frameStart, cursor, trackIndex, RealTimesTransition.PASS_THROUGH, 1f, 1f));
        }

        AudioTrack audioTrack = new AudioTrack(AudioTrack.AudioTrackType.RegularAudio);
        if (audioSegment != null && audioSegment.getUrl() != null) {
            int sourceStart = (int) audioSegment.getSourceStartTime();
            long sourceDuration = audioSegment.getSourceDuration();
            // The audio is as long as the visual story, or shorter if its source range is shorter.
            // It is placed at story time 0 and fades 500 ms at both ends.
            int length = sourceDuration > 0 ? (int) Math.min(sourceDuration, cursor) : cursor;
            audioTrack.addSection(new AudioTrackSection(audioSegment.getUrl(), sourceStart, sourceStart + length,
                    0, length, AudioTrackSection.AudioEffect.Xfaded, 500));
        }

        Composition composition = new Composition(profile, filter, compositionTrack, timelines, audioTrack);
        // Trimming happens after all frames and sections are laid out, so a target of -1 or 0
        // leaves the full segment length.
        if (targetDuration > 0) {
            composition.trimTo((int) targetDuration);
        }
        return composition;
    }

    private VisualTrackSection createSection(Segment segment, int targetStart, int targetEnd) {
        URL url = segment.getUrl();
        VisualTrackSection section;
        if (segment.isVideo()) {
            if (url == null) {
                url = Segment.placeholderVideoUrl;
            }
            // The source range has the same length as the target range and starts at the segment's
            // own source offset.
            int sourceStart = (int) segment.getSourceStartTime();
            section = new VisualTrackSection(url, VisualTrackSection.MediaType.video, segment, sourceStart,
                    sourceStart + (targetEnd - targetStart), targetStart, targetEnd, segment.getWidth(), segment.getHeight());
        } else {
            if (url == null) {
                url = Segment.placeholderImageUrl;
            }
            section = new BlankVisualSection(url, segment, targetStart, targetEnd, segment.getWidth(), segment.getHeight());
        }
        section.setUserSelected(segment.isUserCreated());
        // Only segments with real media that the user did not create are marked auto-selected, so
        // no section carries both flags.
        section.setAutoSelected(!segment.isUserCreated() && segment.hasRealMedia());
        return section;
    }
}
