package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Makes the media of a story's segments ready to play (ACM): every segment must resolve to media
 * that can be read (a local file, a bundled asset or a stream). Preparation runs on its own thread
 * and reports progress; a segment whose media cannot be had ends it with an ACMCloudException.
 */
public class AssetPreparer {

    public interface PreparationListener {
        void onPreparationFinished(AssetPreparer preparer, List<Segment> segments, boolean canceled, Throwable acmThrowable);
    }

    public interface PreparerProgressListener {
        void onPreparationProgress(AssetPreparer preparer, float progress);
    }

    private static AssetPreparer instance;
    private volatile boolean canceled;

    public static synchronized AssetPreparer getInstance() {
        if (instance == null) {
            instance = new AssetPreparer();
        }
        return instance;
    }

    /** Ordinal of the transcoder profile stories are prepared and rendered with. */
    public static int getDefaultProfileOrdinal() {
        return HelixVideoTranscoder.Profile.ENHANCED.ordinal();
    }

    public void prepare(final List<Segment> segments, final HelixVideoTranscoder.Profile profile,
                        final PreparerProgressListener progressListener, final PreparationListener listener,
                        final boolean dummy) {
        canceled = false;
        new Thread("AssetPreparer") {
            @Override
            public void run() {
                List<Segment> prepared = new ArrayList<Segment>();
                Throwable failure = null;
                for (int i = 0; i < segments.size() && !canceled; i++) {
                    Segment segment = segments.get(i);
                    Segment resolved = dummy ? segment : resolveSegment(segment);
                    if (resolved == null) {
                        failure = (failure != null) ? failure : new ACMCloudException("Media of a scene is not available: " + segment.getMediaItemGpid(), null);
                        Logger.error("RP-RealTimes", "Media of a scene is not available: " + segment.getMediaItemGpid());
                        continue;
                    }
                    prepared.add(resolved);
                    if (progressListener != null) {
                        progressListener.onPreparationProgress(AssetPreparer.this, (float) (i + 1) / segments.size());
                    }
                }
                listener.onPreparationFinished(AssetPreparer.this, prepared, canceled, failure);
            }
        }.start();
    }

    public void cancel() {
        canceled = true;
    }

    /**
     * The segment when its media can be read, else null. The segment's URL is set to its media
     * item's (copies and restored segments may hold none or an old one), or to null when that
     * media cannot be read, so that the story shows a placeholder for the scene.
     */
    public Segment resolveSegment(Segment segment) {
        URL url = (segment.getMediaItem() != null) ? segment.getMediaItem().getUrl() : segment.getUrl();
        boolean readable = url != null && (url.isFile() ? new File(url.getPath()).exists()
                : "asset".equals(url.getScheme()) || url.isNetwork());
        segment.setUrl(readable ? url : null);
        return readable ? segment : null;
    }

    /**
     * Relative weight of getting the items' media ready: streamed videos count with the scene
     * time they play (per 6 s), streamed photos a tenth each, streamed audio one.
     */
    public long estimateCachingTime(Collection<MediaItem> items, AudioSegment audioSegment, long targetDuration,
                                    long photoDuration, long minSceneDuration, long maxSceneDuration,
                                    HelixVideoTranscoder.Profile profile) {
        long videoMs = 0;
        long photos = 0;
        for (MediaItem item : items) {
            URL url = item.getUrl();
            if (url == null || !url.isNetwork()) {
                continue;
            }
            if (item.isVideo()) {
                videoMs += Math.min((long) (item.getDurationSeconds() * 1000.0), maxSceneDuration);
            } else {
                photos++;
            }
        }
        if (targetDuration > 0) {
            videoMs = Math.min(videoMs, targetDuration);
        }
        long audio = (audioSegment != null && audioSegment.getUrl() != null && audioSegment.getUrl().isNetwork()) ? 1 : 0;
        return videoMs / 6000L + photos / 10 + audio;
    }
}
