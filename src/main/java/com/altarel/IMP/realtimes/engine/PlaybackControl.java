package com.altarel.IMP.realtimes.engine;

/**
 * A player of a story's audio that the composition engine drives in step with its clock: the music
 * player or the narration recorder.
 */
public interface PlaybackControl {
    void prepare();

    void start();

    void pause();

    void stop();

    void release();

    void seekTo(int msec);

    boolean isPlaying();

    int getPosition();

    /** Follows the engine's playback position (ms). */
    void updatePosition(long newPosition);

    void setVolume(float left, float right);

    void setPreparedListener(PreparedListener listener);

    void setCompletionListener(CompletionListener listener);

    void setErrorListener(ErrorListener listener);

    void setSeekCompleteListener(CompositionChangeListener listener);
}
