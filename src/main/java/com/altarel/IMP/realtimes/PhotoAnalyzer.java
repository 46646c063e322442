package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the photos of a story: as many as the scenes left after the video scenes (the desired
 * scene count, or the target length divided by the photo length), spread evenly over the photos
 * in their order. Each chosen photo becomes a segment of the photo length.
 */
public class PhotoAnalyzer {

    /** Told of the photo analysis progress (0..1). */
    public interface PhotoProgressListener {
        void onPhotoAnalysisProgress(PhotoAnalyzer analyzer, float progress);
    }

    private final long photoDuration;
    private final long targetDuration;
    private final int videoSegmentCount;
    private final long seed;
    private final int desiredSceneCount;
    private final PhotoProgressListener listener;

    public PhotoAnalyzer(long photoDuration, long targetDuration, int videoSegmentCount, long seed,
                         int desiredSceneCount, PhotoProgressListener listener) {
        this.photoDuration = photoDuration;
        this.targetDuration = targetDuration;
        this.videoSegmentCount = videoSegmentCount;
        this.seed = seed;
        this.desiredSceneCount = desiredSceneCount;
        this.listener = listener;
    }

    public List<PhotoSegment> analyze(List<MediaItem> photos) {
        int wanted = photos.size();
        if (desiredSceneCount > 0) {
            wanted = desiredSceneCount - videoSegmentCount;
        } else if (seed >= 2 && targetDuration > 0) {
            wanted = (int) (targetDuration / photoDuration) - videoSegmentCount;
        }
        wanted = Math.min(photos.size(), Math.max(videoSegmentCount == 0 ? 1 : 0, wanted));

        List<PhotoSegment> segments = new ArrayList<PhotoSegment>();
        for (int i = 0; i < wanted; i++) {
            // Evenly spread: with 10 photos and 4 wanted, photos 0, 2, 5 and 7 are taken.
            int index = (int) ((long) i * photos.size() / wanted);
            segments.add(new PhotoSegment(photos.get(index), photoDuration));
            if (listener != null) {
                listener.onPhotoAnalysisProgress(this, (float) (i + 1) / wanted);
            }
        }
        if (listener != null && wanted == 0) {
            listener.onPhotoAnalysisProgress(this, 1f);
        }
        return segments;
    }
}
