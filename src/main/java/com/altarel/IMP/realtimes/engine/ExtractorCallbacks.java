package com.altarel.IMP.realtimes.engine;

/**
 * The controls the composition engine drives an extractor of one visual track with.
 */
public interface ExtractorCallbacks {
    void start();

    void pause();

    void stop();

    void release();

    void seekTo(int timestampMs);

    boolean isPlaying();

    /** Moves the extractor's clock to the engine's time (us). */
    void setCurrentTime(long currentTimeUs, boolean callUpdateSectionIfReseek);

    void setErrorListener(ErrorListener errorListener);

    void setSeekListener(CompositionChangeListener seekListener);

    void setPreparedListener(PreparedListener preparedListener);
}
