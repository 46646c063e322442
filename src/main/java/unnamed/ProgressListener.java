package unnamed;

/**
 * Told of a transcode's progress (percent) and of its state changes.
 */
public interface ProgressListener {
    void onProgress(float percent, BaseTranscoder transcoder);

    void onStateChanged(TranscodeState state, BaseTranscoder transcoder);
}
