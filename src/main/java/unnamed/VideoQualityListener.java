package unnamed;

public interface VideoQualityListener {
    /**
     * videoQuality is null exactly when cancelled is true, meaning no choice was made.
     */
    void onQualitySelected(VideoQuality videoQuality, boolean cancelled);
}
