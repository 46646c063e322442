package com.altarel.IMP.realtimes.extraction;

/**
 * How videos are cut into scenes: the scene length, the gap kept between scenes of one video and
 * the most scenes taken from one video.
 */
public class ExtractionSettings {
    private static final ExtractionSettings DEFAULT = new ExtractionSettings(5000L, 1000L, 6);

    private final long sceneDuration;
    private final long minGap;
    private final int maxScenesPerVideo;

    public ExtractionSettings(long sceneDuration, long minGap, int maxScenesPerVideo) {
        this.sceneDuration = sceneDuration;
        this.minGap = minGap;
        this.maxScenesPerVideo = maxScenesPerVideo;
    }

    public static ExtractionSettings getDefault() {
        return DEFAULT;
    }

    public long getSceneDuration() {
        return sceneDuration;
    }

    public long getMinGap() {
        return minGap;
    }

    public int getMaxScenesPerVideo() {
        return maxScenesPerVideo;
    }
}
