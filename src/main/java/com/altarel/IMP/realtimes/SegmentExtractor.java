/*
 * Picks the scenes of each video and returns them as segments, video by video in list order. A
 * clip shorter than the minimum scene length becomes one whole-clip segment. Longer clips get
 * windows stepped across their length (up to a per-video budget). Each window is scored by the
 * luminance variance of its middle frame, and the windows are ranked best first. The ranked list
 * is kept in the cache under the item's id. Then the top windows, capped by settings and budget,
 * are re-sorted into time order. The listener is told after each video, including skipped ones
 * that have a length.
 */
package com.altarel.IMP.realtimes;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.realtimes.analysis.AnalysisCache;
import com.altarel.IMP.realtimes.extraction.ExtractionSettings;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Cuts videos into scenes: each video is split into windows of the scene length, every window is
 * scored by the detail of its middle frame, and the best windows become the video's segments, in
 * time order. analysisDuration limits how much video (ms, over all videos) is analysed; -1 means no
 * limit. Scores are kept in the analysis cache, so a video is analysed once.
 */
public class SegmentExtractor {

    /** Told of the analysis progress (0..1). */
    public interface VideoProgressListener {
        void onVideoAnalysisProgress(SegmentExtractor extractor, float progress);
    }

    private final long minSceneDuration;
    private final long maxSceneDuration;
    private final long analysisDuration;
    private final ExtractionSettings settings;
    private final AnalysisCache cache;
    private final VideoProgressListener listener;

    public SegmentExtractor(long minSceneDuration, long maxSceneDuration, long analysisDuration,
                            AnalysisCache cache, VideoProgressListener listener) {
        // Default extraction settings, with a cache.
        this(minSceneDuration, maxSceneDuration, analysisDuration, ExtractionSettings.getDefault(), cache, listener);
    }

    public SegmentExtractor(long minSceneDuration, long maxSceneDuration, long analysisDuration,
                            ExtractionSettings settings, VideoProgressListener listener) {
        // No cache, so every call analyses each video again.
        this(minSceneDuration, maxSceneDuration, analysisDuration, settings, null, listener);
    }

    private SegmentExtractor(long minSceneDuration, long maxSceneDuration, long analysisDuration,
                             ExtractionSettings settings, AnalysisCache cache, VideoProgressListener listener) {
        this.minSceneDuration = minSceneDuration;
        this.maxSceneDuration = maxSceneDuration;
        this.analysisDuration = analysisDuration;
        this.settings = settings;
        this.cache = cache;
        this.listener = listener;
    }

    public List<VideoSegment> extract(List<MediaItem> videos) {
        List<VideoSegment> segments = new ArrayList<VideoSegment>();
        // The total analysis budget is shared equally. Example: 60000 ms over 3 videos gives 20000
        // ms each; -1 or 0 means no limit.
        long budgetPerVideo = (analysisDuration > 0 && !videos.isEmpty()) ? analysisDuration / videos.size() : -1;
        for (int i = 0; i < videos.size(); i++) {
            MediaItem video = videos.get(i);
            // Items with no known length are skipped without a progress call.
            long length = (long) (video.getDurationSeconds() * 1000.0);
            if (length <= 0) {
                continue;
            }
            if (length < minSceneDuration) {
                // A short clip is one scene of its own length.
                segments.add(new VideoSegment(video, 0, length, length));
            } else {
                // A cache hit skips frame decoding completely. The cached list is the ranked
                // order, not the final choice.
                List<Long> starts = cache != null ? cache.get(video.getGlobalPersistentId()) : null;
                if (starts == null) {
                    starts = rankScenes(video, length, budgetPerVideo);
                    if (cache != null) {
                        cache.put(video.getGlobalPersistentId(), starts);
                    }
                }
                int count = Math.min(starts.size(), settings.getMaxScenesPerVideo());
                if (budgetPerVideo > 0) {
                    // The budget also caps how many full-length scenes a video may give, but never
                    // below one. Example: 20000 ms budget and 5000 ms scenes give at most 4.
                    count = (int) Math.max(1, Math.min(count, budgetPerVideo / maxSceneDuration));
                }
                List<Long> chosen = new ArrayList<Long>(starts.subList(0, count));
                // The ranking is by score, but the story plays scenes in source order.
                Collections.sort(chosen);
                for (long start : chosen) {
                    // A window near the end of the clip is cut short at the clip's end.
                    long duration = Math.min(maxSceneDuration, length - start);
                    segments.add(new VideoSegment(video, start, duration, duration));
                }
            }
            if (listener != null) {
                listener.onVideoAnalysisProgress(this, (float) (i + 1) / videos.size());
            }
        }
        return segments;
    }

    /** Window starts of the video, best scored first; equal scores keep time order. */
    private List<Long> rankScenes(MediaItem video, long length, long budget) {
        // Windows are spaced by the scene length plus the minimum gap. Only the first budget ms of
        // the video are considered.
        long step = settings.getSceneDuration() + settings.getMinGap();
        long end = budget > 0 ? Math.min(length, budget) : length;
        final List<Long> starts = new ArrayList<Long>();
        for (long start = 0; start + minSceneDuration <= end; start += step) {
            starts.add(start);
        }
        // If no window fits, one starting at 0 is used, so callers always get at least one start.
        if (starts.isEmpty()) {
            starts.add(0L);
        }
        final double[] scores = new double[starts.size()];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            URL url = video.getUrl();
            retriever.setDataSource(url.isFile() ? url.getPath() : url.toString());
            for (int i = 0; i < starts.size(); i++) {
                // Sample time in microseconds at the middle of the window, with the window clipped
                // at the clip end. Example: start 10000, window 5000 gives 12500000 µs.
                long middleUs = (starts.get(i) + Math.min(maxSceneDuration, length - starts.get(i)) / 2) * 1000;
                Bitmap frame = retriever.getFrameAtTime(middleUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                scores[i] = frame != null ? detail(frame) : 0;
            }
        } catch (RuntimeException e) {
            // Windows not scored stay at 0. Because Collections.sort is stable, equal scores keep
            // their time order.
            Logger.warn("RP-RealTimes", "Video analysis failed, scenes kept in time order: " + e.getMessage());
        } finally {
            // The retriever holds native resources, so it is released even after a failure. Errors
            // while releasing are ignored.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < starts.size(); i++) {
            order.add(i);
        }
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                // Arguments are swapped to give descending scores.
                return Double.compare(scores[b], scores[a]);
            }
        });
        List<Long> ranked = new ArrayList<Long>();
        for (int i : order) {
            ranked.add(starts.get(i));
        }
        return ranked;
    }

    /** Luminance variance of a frame sampled on a coarse grid: flat or dark frames score low. */
    private static double detail(Bitmap frame) {
        int w = frame.getWidth();
        int h = frame.getHeight();
        double sum = 0;
        double sumSq = 0;
        int n = 0;
        // The grid step of max(1, size/16) samples about 16-17 rows and columns at any frame size.
        // It samples every pixel when a side is under 16.
        for (int y = 0; y < h; y += Math.max(1, h / 16)) {
            for (int x = 0; x < w; x += Math.max(1, w / 16)) {
                int c = frame.getPixel(x, y);
                // Standard luma weights for the 8-bit red, green and blue channels of the ARGB
                // pixel.
                double lum = 0.299 * ((c >> 16) & 0xff) + 0.587 * ((c >> 8) & 0xff) + 0.114 * (c & 0xff);
                sum += lum;
                sumSq += lum * lum;
                n++;
            }
        }
        // Variance as mean of squares minus square of mean. A uniform frame scores 0.
        double mean = sum / n;
        return sumSq / n - mean * mean;
    }
}
