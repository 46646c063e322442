package com.altarel.IMP.imagemanager;

/**
 * Request options for the image manager.
 *
 */
public final class ImageRequestOptions {

    private byte quality;          // 0..100, used in request priority
    private byte fitMode;          // 1: scale down only, 2: scale to requested size, otherwise no scaling
    private byte sizeMode;         // 1: fetch the source info before loading
    private boolean cacheRead;     // if false, images are loaded only from fetchers that don't read from cache
    private boolean cacheWrite;    // writes scaled results to the cache if set
    private boolean applyOrientation;

    /**
     * Defaults are quality 50, scaling to the requested size, source info fetched first,
     * orientation applied, and cache reads and writes on.
     */
    public ImageRequestOptions() {
        quality = 50;
        fitMode = 2;
        sizeMode = 1;
        applyOrientation = true;
        cacheRead = true;
        cacheWrite = true;
    }

    public void setQuality(int quality) {
        // The value is clamped before the byte cast, e.g. 250 gives 100 and -5 gives 0.
        this.quality = (byte) Math.max(Math.min(quality, 100), 0);
    }

    public void setFitMode(int fitMode) {
        // There is no range check; the byte cast keeps only the low 8 bits, so 258 becomes 2.
        this.fitMode = (byte) fitMode;
    }

    public int getQuality() {
        return quality;
    }

    public int getFitMode() {
        return fitMode;
    }

    public void setSizeMode(int sizeMode) {
        // The byte cast keeps only the low 8 bits, as in setFitMode.
        this.sizeMode = (byte) sizeMode;
    }

    public int getSizeMode() {
        return sizeMode;
    }

    public void setApplyOrientation(boolean applyOrientation) {
        this.applyOrientation = applyOrientation;
    }

    public boolean isApplyOrientation() {
        return applyOrientation;
    }

    public void setCacheWrite (boolean cacheWrite) {
        this.cacheWrite = cacheWrite;
    }

    public boolean isCacheWrite() {
        return cacheWrite;
    }

    public boolean isCacheRead() {
        return cacheRead;
    }

    /** Whether the cache is read and written for this request. */
    public void setUseCache(boolean useCache) {
        this.cacheRead = useCache;
        this.cacheWrite = useCache;
    }

    /** The request priority is carried by the quality value. */
    public void setPriority(int priority) {
        setQuality(priority);
    }

    private int flags;
    private int filterMode;
    private boolean blocking;
    private boolean cropEnabled;

    /** Scaling under the name the views use: the fit mode. */
    public void setScaleMode(int scaleMode) {
        setFitMode(scaleMode);
    }

    /** Without upscaling the image is only scaled down (fit mode 1). */
    public void setUpscaleEnabled(boolean upscale) {
        setFitMode(upscale ? 2 : 1);
    }

    public void setCacheable(boolean cacheable) {
        setUseCache(cacheable);
    }

    /** Policy 0 reads and writes the cache; any other skips it. */
    public void setCachePolicy(int policy) {
        setUseCache(policy == 0);
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }

    public void setFilterMode(int filterMode) {
        this.filterMode = filterMode;
    }

    public int getFilterMode() {
        return filterMode;
    }

    /** The caller waits for the image on its own thread. */
    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public void setCropEnabled(boolean cropEnabled) {
        this.cropEnabled = cropEnabled;
    }

    public boolean isCropEnabled() {
        return cropEnabled;
    }
}
