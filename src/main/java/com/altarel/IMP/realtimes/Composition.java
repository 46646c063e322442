/*
 * Holds the parts of a composition: a composition track, visual section timelines looked up by
 * track number, the current audio track and a saved earlier one, a transcoder profile and a
 * filter. trimTo scales each section's timing by the ratio of new to old length, with coord doing
 * the integer scaling, then truncates each track. Other methods read the sections of visual tracks
 * 0 and 1 to pick transition midpoints, choose an auto-scaling mode from item shapes, and detect
 * placeholder scenes. setNarrationTrack and restoreAudioTrack switch the current audio track away
 * and back.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.CompositionTrack;
import com.altarel.IMP.realtimes.compositor.SectionTimeline;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSequence;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.gles.EglVisualSurface;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the various elements required to render RealTimes.
 */
public class Composition {
    private CompositionTrack compositionTrack;
    private List<SectionTimeline> visualTracks;
    private List<AudioTrack> audioTracks;
    private AudioTrack audioTrack;
    private AudioTrack previousAudioTrack; // Keeping the previous audioTrack when we switch to a narration track
    private HelixVideoTranscoder.Profile profile;
    private RealTimesFilter filter;

    /**
     * Starts true; only setEnabled changes it.
     */
    private boolean enabled = true;

    public Composition(HelixVideoTranscoder.Profile profile, RealTimesFilter filter, CompositionTrack compositionTrack, List<SectionTimeline> sectionTimelineList, AudioTrack audioTrack) {
        this.audioTrack = audioTrack;
        this.compositionTrack = compositionTrack;
        this.audioTracks = new ArrayList<AudioTrack>();
        this.visualTracks = sectionTimelineList;
        this.profile = profile;
        this.filter = filter;
    }

    /**
     * Only track numbers 0 and 1 are accepted; both tracks are built together on the first call
     * and kept, so later changes to the visual tracks are not reflected. An entry is null when
     * buildAudioTrack finds no section to include.
     */
    public AudioTrack getAudioTrack(int trackNumber) {
        if (trackNumber < 0 || trackNumber > 1) {
            return null;
        }
        if (audioTracks.size() == 0) {
            audioTracks.add(buildAudioTrack(0));
            audioTracks.add(buildAudioTrack(1));
        }
        return audioTracks.get(trackNumber);
    }

    /**
     * Linear search returning the first timeline with the given number, or null if none has it.
     */
    public SectionTimeline getVisualTrack(int trackNumber) {
        for (SectionTimeline tt: visualTracks) {
            if (tt.getTrackNumber() == trackNumber) {
                return tt;
            }
        }
        return null;
    }

    /**
     * Negative times and times not shorter than the current length leave everything unchanged, so
     * coord below only divides by a positive originalDuration.
     */
    public void trimTo(int timeMilliseconds) {
        if (timeMilliseconds < 0) {
            return;
        }

        List<TrackSection> tcSections = compositionTrack.getSections();
        // The length comes from the target end of the composition track's last section; an empty
        // section list makes this throw.
        int originalDuration = tcSections.get(tcSections.size() - 1).getTargetEnd();
        if (originalDuration <= timeMilliseconds) {
            return;
        }

        int newDuration = timeMilliseconds;
        // Composition sections scale both source and target ranges by newDuration /
        // originalDuration, e.g. trimming 20,000 to 15,000 maps 8,000 to 6,000.
        for (TrackSection s : tcSections) {
            s.setSourceStart(coord(s.getSourceStart(), originalDuration, newDuration));
            s.setSourceEnd(coord(s.getSourceEnd(), originalDuration, newDuration));
            s.setTargetStart(coord(s.getTargetStart(), originalDuration, newDuration));
            s.setTargetEnd(coord(s.getTargetEnd(), originalDuration, newDuration));
        }

        compositionTrack.truncateTo(timeMilliseconds);

        for (SectionTimeline t : visualTracks) {
            for (TrackSection s : t.getSections()) {
                s.setTargetStart(coord(s.getTargetStart(), originalDuration, newDuration));
                s.setTargetEnd(coord(s.getTargetEnd(), originalDuration, newDuration));
                // Visual and audio sections scale only their target range, then shorten the source
                // to the same length from the same start: target 4,000 to 8,000 becomes 3,000 to
                // 6,000, so a source starting at 1,000 now ends at 4,000.
                s.setSourceEnd(s.getSourceStart() + s.getTargetEnd() - s.getTargetStart());
            }
            t.truncateTo(timeMilliseconds);
        }

        if (audioTrack != null) {
            for (TrackSection s : audioTrack.getSections()) {
                s.setTargetStart(coord(s.getTargetStart(), originalDuration, newDuration));
                s.setTargetEnd(coord(s.getTargetEnd(), originalDuration, newDuration));
                s.setSourceEnd(s.getSourceStart() + s.getTargetEnd() - s.getTargetStart());
            }
            audioTrack.truncateTo(timeMilliseconds);
        }
    }

    /**
     * Multiplies in long before dividing so large products such as 100,000 times 100,000 do not
     * overflow int; the result truncates toward zero.
     */
    private int coord(int n, int originalDuration, int newDuration) {
        return (int) ((long)n * newDuration / originalDuration);
    }

    public AudioTrack getCurrentAudioTrack() {
        return audioTrack;
    }

    /**
     * Uses the section that each of visual tracks 0 and 1 returns for
     * getSectionStartBefore(Integer.MAX_VALUE). Returns -1 unless both sections exist, neither is
     * user-selected and at least one is auto-selected.
     */
    public long getTransitionTime() {
        SectionTimeline sectionTimeline0 = getVisualTrack(0);
        SectionTimeline sectionTimeline1 = getVisualTrack(1);

        VisualTrackSection firstSection = sectionTimeline0.getSectionAt(sectionTimeline0.getSectionStartBefore(Integer.MAX_VALUE));
        VisualTrackSection lastSection = sectionTimeline1.getSectionAt(sectionTimeline1.getSectionStartBefore(Integer.MAX_VALUE));

        if ((null != firstSection && null != lastSection) && !firstSection.isUserSelected() && !lastSection.isUserSelected()){
            if (firstSection.isAutoSelected() || lastSection.isAutoSelected()){
                //Prefer transition in first video
                if (firstSection.isAutoSelected()){
                    int end = firstSection.getTargetStart() + lastSection.getTargetEnd();
                    return (firstSection.getTargetStart() + lastSection.getTargetEnd()) / 2;
                }else{
                    int end = firstSection.getTargetStart() + lastSection.getTargetEnd();
                    return (lastSection.getTargetStart() + firstSection.getTargetEnd()) / 2;
                }
            }
        }

        return -1;
    }

    /**
     * Returns -1 unless track 0's first section is user-selected and track 1's section from
     * getSectionStartAfter(0) exists and is not selected. The result is then the midpoint of the
     * first's target end and the other's target start, e.g. 3,000 and 5,000 give 4,000.
     */
    public long getStartTransitionTime() {
        SectionTimeline sectionTimeline0 = getVisualTrack(0);
        SectionTimeline sectionTimeline1 = getVisualTrack(1);

        VisualTrackSection firstSection = sectionTimeline0.getSectionAt(0);
        if (!firstSection.isUserSelected()){
            return -1;
        }

        VisualTrackSection lastSection = sectionTimeline1.getSectionAt(sectionTimeline1.getSectionStartAfter(0));
        if ((null != lastSection) && !lastSection.isSelected()){
            return (firstSection.getTargetEnd()+lastSection.getTargetStart())/2;
        }

        return -1;
    }

    public CompositionTrack getCompositionTrack() {
        return compositionTrack;
    }

    /**
     * Largest track end among the visual timelines, or 0 when there are none.
     */
    public int getMaxTrackEnd() {
        int maxEnd = 0;
        for (SectionTimeline sections: visualTracks) {
            if (sections.getTrackEnd() > maxEnd)
                maxEnd = sections.getTrackEnd();
        }
        return maxEnd;
    }
    public RealTimesFilter getFilter() {
        return filter;
    }
    public HelixVideoTranscoder.Profile getProfile(){
        return profile;
    }

    /**
     * Returns to the track saved by setNarrationTrack, which is null if none was ever saved.
     */
    public void restoreAudioTrack() {
        audioTrack = previousAudioTrack;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < visualTracks.size(); i++) {
            sb.append("VisualTrack #" + i + "\n");
            sb.append(visualTracks.get(i).toString());
        }
        sb.append("CompositionTrack\n");
        sb.append(compositionTrack.toString());
        sb.append("AudioTrack\n");
        sb.append(audioTrack.toString());
        return sb.toString();
    }

    /**
     * Copies the sections that pass shouldIncludeInAudio into a new regular audio track, keeping
     * their source and target ranges, with a crossfade value of 500 each; returns null when none
     * pass.
     */
    private AudioTrack buildAudioTrack(int trackNumber) {
        AudioTrack track = new AudioTrack(AudioTrack.AudioTrackType.RegularAudio);
        for (TrackSection s : visualTracks.get(trackNumber).getSections()) {
            if (!shouldIncludeInAudio((VisualTrackSection)s)) {
                continue;
            }
            AudioTrackSection sect = new AudioTrackSection(s.getUrl(), s.getSourceStart(), s.getSourceEnd(),
                    s.getTargetStart(), s.getTargetEnd(), AudioTrackSection.AudioEffect.Xfaded, 500);
            track.addSection(sect);
        }

        // Do not attempt to play this track if all of it is blank
        if (track.getSections().size() == 0) {
            return null;
        } else {
            return track;
        }
    }

    private boolean shouldIncludeInAudio(VisualTrackSection section) {
        // No section is currently included in audio
        return false;
    }

    /**
     * New list holding visual track 0's sections followed by track 1's, each in its timeline
     * order.
     */
    public List<TrackSection> getAllSections() {
        TrackSequence sequence0 = getVisualTrack(0);
        TrackSequence sequence1 = getVisualTrack(1);
        List<TrackSection> result = new ArrayList<TrackSection>();
        result.addAll(sequence0.getSections());
        result.addAll(sequence1.getSections());
        return result;
    }

    /**
     * Counts item shapes across both visual tracks and picks a scaling mode from each shape's
     * share of the sized items.
     */
    public EglVisualSurface.AutoScaling getAutoScaling() {
        int landscapeItems = 0;
        int landscapeItems4by3 = 0;
        int portraitItems = 0;
        int panoramicItems = 0;
        for (VisualTrackSection s : (List<VisualTrackSection>) (List) getAllSections()) {
            // Selected sections are skipped entirely; extractable ones count as panoramic even
            // before their size is known, since that check comes first.
            if (s.isSelected())
                continue;
            if (s.isExtractable()) {
                panoramicItems++;
            }
            int width = s.getWidth();
            int height = s.getHeight();
            if (width < 1 || height < 1) {   // if size not available yet.
                continue;
            }

            // A width-to-height ratio below 1.75 also counts as 4:3: 1440x1080 gives 1.33 and
            // counts, while 1920x1080 gives 1.78 and does not. Square items count as portrait.
            if (width > height) {
                landscapeItems += 1;
                if ((float)width/(float)height < 1.75f) {
                    landscapeItems4by3 += 1;
                }
            } else {
                portraitItems += 1;
            }
        }
        Logger.log("RP-RT-Engine", "Landscape items=" + landscapeItems + " Landscape4:3 items=" + landscapeItems4by3 + " Portrait items=" + portraitItems);
        // Percentages are taken over sized landscape and portrait items only and truncate;
        // panoramic items are not part of the total.
        int totalItems = landscapeItems + portraitItems;
        if (totalItems > 0) {
            int portraitPercentage = (int)((float)portraitItems / (float)totalItems * 100);
            int landscape4by3Percentage = (int)((float)landscapeItems4by3 / (float)totalItems * 100);
            int panoramicPercentage = (int)((float)panoramicItems / (float)totalItems * 100);
            Logger.log("RP-RT-Engine", "Percentage of portrait items=" + portraitPercentage);
            Logger.log("RP-RT-Engine", "Percentage of landscape 4:3 items=" + landscape4by3Percentage);
            Logger.log("RP-RT-Engine", "Percentage of panoramic items=" + panoramicPercentage);

            // E.g. 3 portrait items out of 8 sized ones gives 37%, so with under 25% panoramic the
            // screen is filled. Under 25% portrait and under 25% 4:3 means no scaling, and any
            // other mix uses the 4:3 box.
            if (portraitPercentage >= 25 && panoramicPercentage < 25) {
                return EglVisualSurface.AutoScaling.aspectFillScreen;
            } else if (portraitPercentage < 25 && landscape4by3Percentage < 25) {
                return EglVisualSurface.AutoScaling.none;
            } else {
                return EglVisualSurface.AutoScaling.aspectFill43Box;
            }
        }
        // With no sized item at all, no scaling is used.
        return EglVisualSurface.AutoScaling.none;
    }

    /**
     * The replaced track is saved only if it is not already narration, so repeated calls keep the
     * last regular track for restoreAudioTrack. The new single section starts at 0 in source and
     * target, with -1 for both ends, no effect and no fade.
     */
    public void setNarrationTrack(URL assetUrl) {
        if (audioTrack != null && audioTrack.getTrackType() != AudioTrack.AudioTrackType.RecordingNarration) {
            previousAudioTrack = audioTrack;
        }
        audioTrack = new AudioTrack(AudioTrack.AudioTrackType.RecordingNarration);
        AudioTrackSection section = new AudioTrackSection(assetUrl, 0, -1, 0, -1, AudioTrackSection.AudioEffect.None, 0);
        audioTrack.addSection(section);
    }

    public void setFilter(RealTimesFilter filter) {
        this.filter = filter;
    }

    public void addTransition(RealTimesTransition transition, int duration) {
        this.compositionTrack.addTransition(transition, duration);
    }

    /** False when a scene stands as a placeholder because its media could not be had. */
    public boolean hasAllScenes() {
        // Compares the string form of each section's URL with both placeholder URLs; sections with
        // a null URL count as present.
        for (TrackSection section : getAllSections()) {
            URL url = section.getUrl();
            if (url != null && (url.toString().equals(Segment.placeholderVideoUrl.toString())
                    || url.toString().equals(Segment.placeholderImageUrl.toString()))) {
                return false;
            }
        }
        return true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
