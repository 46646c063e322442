package com.altarel.IMP.realtimes.compositor;

import java.util.List;

/**
 * The audio of a story: music, a video's own sound, or a recorded narration.
 */
public class AudioTrack extends TrackSequence {

    public enum AudioTrackType {
        RegularAudio,
        PassThroughAudio,
        RecordingNarration
    }

    private final AudioTrackType trackType;

    public AudioTrack(AudioTrackType trackType) {
        this.trackType = trackType;
    }

    public AudioTrackType getTrackType() {
        return trackType;
    }

    public AudioTrackType getType() {
        return trackType;
    }

    /** The sections, as clips to play. */
    public List<TrackSection> getClips() {
        return getSections();
    }

    @Override
    public AudioTrackSection getSectionAt(long timeMs) {
        return (AudioTrackSection) super.getSectionAt(timeMs);
    }
}
