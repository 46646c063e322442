package com.altarel.IMP.realtimes.compositor;

import com.altarel.util.URL;

/**
 * A section of an audio track, with its effect: plain, or faded in and out over fadeDuration ms.
 */
public class AudioTrackSection extends TrackSection {

    public enum AudioEffect {
        None,
        Xfaded
    }

    private final AudioEffect effect;
    private final int fadeDuration;

    public AudioTrackSection(URL url, int sourceStart, int sourceEnd, int targetStart, int targetEnd,
                             AudioEffect effect, int fadeDuration) {
        super(url, sourceStart, sourceEnd, targetStart, targetEnd);
        this.effect = effect;
        this.fadeDuration = fadeDuration;
    }

    public AudioEffect getEffect() {
        return effect;
    }

    public int getFadeDuration() {
        return fadeDuration;
    }

    /** Volume (0..1) at story time timeMs: ramps over fadeDuration at both ends when cross-faded. */
    public float gainAt(int timeMs) {
        if (!contains(timeMs)) {
            return 0f;
        }
        if (effect != AudioEffect.Xfaded || fadeDuration <= 0) {
            return 1f;
        }
        float gain = 1f;
        int sinceStart = timeMs - targetStart;
        if (sinceStart < fadeDuration) {
            gain = (float) sinceStart / fadeDuration;
        }
        if (targetEnd >= 0) {
            int toEnd = targetEnd - timeMs;
            if (toEnd < fadeDuration) {
                gain = Math.min(gain, (float) toEnd / fadeDuration);
            }
        }
        return Math.max(0f, gain);
    }

    /**
     * The length in ms that a chunk decoded at source time sourceTimeMs stands for: what is left of
     * the section from there (open-ended sections last as long as their source).
     */
    public int getDurationValueInMsFor(int sourceTimeMs) {
        if (sourceEnd < 0) {
            return -1;
        }
        return Math.max(0, sourceEnd - sourceTimeMs);
    }
}
