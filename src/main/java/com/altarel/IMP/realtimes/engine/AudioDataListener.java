package com.altarel.IMP.realtimes.engine;

/** Receives decoded PCM audio with its time and the length (ms) it stands for. */
public interface AudioDataListener {
    void onAudioData(byte[] data, long timestampUs, int durationMs);

    void onAudioEnd();
}
