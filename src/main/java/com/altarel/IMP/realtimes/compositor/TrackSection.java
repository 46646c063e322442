package com.altarel.IMP.realtimes.compositor;

import android.content.res.AssetFileDescriptor;

import com.altarel.IMP.ui.application.App;
import com.altarel.util.URL;

import java.io.IOException;

/**
 * One piece of a track: the source range [sourceStart, sourceEnd) of the media at url plays at the
 * target range [targetStart, targetEnd) of the story. Times are in ms; an end of -1 means "to the
 * end of the source".
 */
public class TrackSection {

    /** Where the section's media is read from. */
    public enum SourceType {
        file,
        asset,
        httpStream
    }

    protected URL url;
    protected int sourceStart;
    protected int sourceEnd;
    protected int targetStart;
    protected int targetEnd;

    public TrackSection(URL url, int sourceStart, int sourceEnd, int targetStart, int targetEnd) {
        this.url = url;
        this.sourceStart = sourceStart;
        this.sourceEnd = sourceEnd;
        this.targetStart = targetStart;
        this.targetEnd = targetEnd;
    }

    public URL getUrl() {
        return url;
    }

    public int getSourceStart() {
        return sourceStart;
    }

    public void setSourceStart(int sourceStart) {
        this.sourceStart = sourceStart;
    }

    public int getSourceEnd() {
        return sourceEnd;
    }

    public void setSourceEnd(int sourceEnd) {
        this.sourceEnd = sourceEnd;
    }

    public int getTargetStart() {
        return targetStart;
    }

    public void setTargetStart(int targetStart) {
        this.targetStart = targetStart;
    }

    public int getTargetEnd() {
        return targetEnd;
    }

    public void setTargetEnd(int targetEnd) {
        this.targetEnd = targetEnd;
    }

    /** Story time (ms) at which the section starts. */
    public int getStartTime() {
        return targetStart;
    }

    /** Source time (ms) at which the section's media starts playing. */
    public int getStartTimeMs() {
        return sourceStart;
    }

    /** Length on the story's timeline in ms. */
    public int getDuration() {
        return targetEnd - targetStart;
    }

    /** Whether story time timeMs falls in this section; an open end (-1) holds every later time. */
    public boolean contains(long timeMs) {
        return timeMs >= targetStart && (targetEnd < 0 || timeMs < targetEnd);
    }

    /** Maps a story time to the source time that plays then. */
    public long toSourceTime(long targetTimeMs) {
        return sourceStart + (targetTimeMs - targetStart);
    }

    public SourceType getSourceType() {
        String scheme = url.getScheme();
        if ("asset".equals(scheme)) {
            return SourceType.asset;
        }
        if (url.isNetwork()) {
            return SourceType.httpStream;
        }
        return SourceType.file;
    }

    /** Local path of a file section (the URL's text for any other source). */
    public String getPath() {
        return url.isFile() ? url.getPath() : url.toString();
    }

    public String getSourcePath() {
        return getPath();
    }

    /** Asset name of an asset section: asset://audio?p=name names the asset "name". */
    public String getAssetName() {
        String name = url.getQueryParam("p");
        return name != null ? name : url.getPath();
    }

    public AssetFileDescriptor getAssetFileDescriptor() throws IOException {
        return App.getAppContext().getAssets().openFd(getAssetName());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + url + " src " + sourceStart + "-" + sourceEnd + " -> " + targetStart + "-" + targetEnd + "]";
    }
}
