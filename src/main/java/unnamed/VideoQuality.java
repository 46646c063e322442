/*
 * Classifies a video into quality tiers by frame size, adding bitrate for items whose asset source
 * is android_camera, and maps tiers to compression levels, icons and localized labels. fromItem
 * picks the classifier. qualityFor caps that base tier at a compression level's tier, and
 * defaultFor does so for the default upload profile. formatLabel resolves the variant an item
 * would use, then joins its formatted size and tier label. Declaration order matters, because
 * lower compares ordinals and selectableValues sizes its array around the single UNKNOWN.
 */
package unnamed;

import android.content.res.Resources;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

public enum VideoQuality {
    LOW,
    STANDARD,
    ENHANCED,
    HD720,
    HD1080,
    HD4K,
    HD8K,
    UNKNOWN;

    /**
     * Returns size and tier joined with " - ", or either one alone when the other is missing. The
     * result is an empty string when the file size is 0 or less and the tier is UNKNOWN.
     */
    public static String formatLabel(MediaItem mediaItem, int quality) {
        String prefix = null;
        String postfix = null;
        MediaItem videoAsset = resolveVariant(mediaItem, quality);
        long filesize = videoAsset.getFileSize();
        if (filesize > 0) {
            prefix = LibraryUtils.formatBytes(filesize);
        }
        VideoQuality assetQuality = fromItem(videoAsset);
        if (assetQuality != UNKNOWN) {
            postfix = assetQuality.toString();
        }
        if (prefix == null || postfix == null) {
            if (prefix != null) {
                return prefix;
            }
            if (postfix != null) {
                return postfix;
            }
            return "";
        }
        return prefix + " - " + postfix;
    }

    /**
     * Tiers come from the shorter side, so 1920x1080 and 1080x1920 both give HD1080. Only the 360
     * to 479 band checks the longer side: 640x360 is ENHANCED but 360x360 is STANDARD. A zero side
     * gives UNKNOWN and a negative one gives LOW.
     */
    private static VideoQuality fromDimensions(int width, int height) {
        int minDimension = Math.min(width, height);
        int maxDimension = Math.max(width, height);
        if (minDimension == 0) {
            return UNKNOWN;
        }
        if (minDimension < 200) {
            return LOW;
        }
        if (minDimension >= 200 && minDimension < 360) {
            return STANDARD;
        }
        if (minDimension >= 360 && minDimension < 480) {
            return maxDimension >= 480 ? ENHANCED : STANDARD;
        } else {
            if (minDimension >= 480 && minDimension < 720) {
                return ENHANCED;
            }
            if (minDimension >= 720 && minDimension < 1080) {
                return HD720;
            }
            if (minDimension >= 1080 && minDimension < 2160) {
                return HD1080;
            }
            if (minDimension >= 2160 && minDimension < 4320) {
                return HD4K;
            }
            if (minDimension >= 4320) {
                return HD8K;
            }
            return UNKNOWN;
        }
    }

    /**
     * Same bands as fromDimensions, except that short sides from 360 to 719 reach ENHANCED only at
     * 2621440 bps or more. For example, 854x480 at 2000000 bps is STANDARD and at 3000000 bps is
     * ENHANCED.
     */
    private static VideoQuality fromDimensionsAndBitrate(int width, int height, long bps) {
        int minDimension = Math.min(width, height);
        int maxDimension = Math.max(width, height);
        if (minDimension == 0) {
            return UNKNOWN;
        }
        if (minDimension < 200) {
            return LOW;
        }
        if (minDimension >= 200 && minDimension < 360) {
            return STANDARD;
        }
        if (minDimension >= 360 && minDimension < 480) {
            if (maxDimension >= 480) {
                return bps >= 2621440 ? ENHANCED : STANDARD;
            } else {
                return STANDARD;
            }
        } else if (minDimension >= 480 && minDimension < 720) {
            return bps >= 2621440 ? ENHANCED : STANDARD;
        } else {
            if (minDimension >= 720 && minDimension < 1080) {
                return HD720;
            }
            if (minDimension >= 1080 && minDimension < 2160) {
                return HD1080;
            }
            if (minDimension >= 2160 && minDimension < 4320) {
                return HD4K;
            }
            if (minDimension >= 4320) {
                return HD8K;
            }
            return UNKNOWN;
        }
    }

    /**
     * Caps the item's own tier at the level's tier: an HD1080 item under HD720 gives HD720, while
     * a STANDARD item stays STANDARD. An UNKNOWN base yields the cap itself, NOCOMPRESS keeps the
     * base, and a level not listed gives UNKNOWN.
     */
    public static VideoQuality qualityFor(MediaItem mediaItem, MuxerFactory compressionLevel) {
        VideoQuality base = fromItem(mediaItem);
        switch (compressionLevel) {
            case HD1080P:
                return lower(HD1080, base);
            case HD720:
                return lower(HD720, base);
            case ENHANCED:
                return lower(ENHANCED, base);
            case STANDARD:
                return lower(STANDARD, base);
            case NOCOMPRESS:
                return base;
            default:
                return UNKNOWN;
        }
    }

    /**
     * Returns whichever is declared earlier, or the second on a tie; as UNKNOWN is declared last,
     * it never wins over a real tier.
     */
    public static VideoQuality lower(VideoQuality quality1, VideoQuality quality2) {
        if (quality1.compareTo(quality2) >= 0) {
            return quality2;
        }
        return quality1;
    }

    /**
     * Copies every value except UNKNOWN, in declaration order, into an array one shorter than
     * values().
     */
    public static VideoQuality[] selectableValues() {
        VideoQuality[] values = values();
        VideoQuality[] qualities = new VideoQuality[(values.length - 1)];
        int ix = 0;
        for (VideoQuality q : values) {
            if (q != UNKNOWN) {
                qualities[ix] = q;
                ix++;
            }
        }
        return qualities;
    }

    /**
     * A downloadable item asks for its matching item with 8 only when bit 8 is set in both its
     * source flags and quality, and with -1 otherwise; e.g. flags 12 and quality 8 share bit 8, so
     * 8 is passed. Non-downloadable items are used as they are.
     */
    private static MediaItem resolveVariant(MediaItem mediaItem, int quality) {
        if (mediaItem.isDownloadable()) {
            if ((mediaItem.getSourceFlags() & quality & 8) == 0) {
                return mediaItem.resolveMatchingItem(false, -1);
            }
            return mediaItem.resolveMatchingItem(false, 8);
        }
        return mediaItem;
    }

    public static VideoQuality defaultFor(MediaItem mediaItem) {
        return qualityFor(mediaItem, TranscodingUpload.getDefaultProfile());
    }

    /**
     * Only an asset source exactly equal to android_camera uses the bitrate-aware rules; a null
     * source falls to frame size alone.
     */
    public static VideoQuality fromItem(MediaItem mediaItem) {
        if ("android_camera".equals(mediaItem.getAssetSource())) {
            return fromDimensionsAndBitrate(mediaItem.getVideoWidth(), mediaItem.getVideoHeight(), bitrateOf(mediaItem));
        }
        return fromDimensions(mediaItem.getVideoWidth(), mediaItem.getVideoHeight());
    }

    /**
     * Prefers the container bitrate and falls back to the average only when the container value is
     * exactly 0.
     */
    private static long bitrateOf(MediaItem mediaItem) {
        long cb = mediaItem.getContainerBitrate();
        long ab = mediaItem.getAverageBitrate();
        return cb == 0 ? ab : cb;
    }

    /**
     * Returns TranscodingUpload's file-size estimate for the item at this tier's compression
     * level.
     */
    public long bitrateFor(MediaItem video) {
        return TranscodingUpload.estimateFileSize(video, toCompressionLevel());
    }

    /**
     * LOW shares STANDARD's level, and HD4K, HD8K and UNKNOWN all map to NOCOMPRESS, which
     * qualityFor treats as no cap.
     */
    public MuxerFactory toCompressionLevel() {
        switch (this) {
            case LOW:
                return MuxerFactory.STANDARD;
            case STANDARD:
                return MuxerFactory.STANDARD;
            case ENHANCED:
                return MuxerFactory.ENHANCED;
            case HD720:
                return MuxerFactory.HD720;
            case HD1080:
                return MuxerFactory.HD1080P;
            case HD4K:
                return MuxerFactory.NOCOMPRESS;
            case HD8K:
                return MuxerFactory.NOCOMPRESS;
            case UNKNOWN:
                return MuxerFactory.NOCOMPRESS;
            default:
                return MuxerFactory.NOCOMPRESS;
        }
    }

    /**
     * LOW and UNKNOWN have no icon and throw IllegalArgumentException, so check the tier first;
     * selectableValues still includes LOW.
     */
    public int iconResource() {
        switch (this) {
            case LOW:
            case UNKNOWN:
                throw new IllegalArgumentException();
            case STANDARD:
                return R.drawable.icn_sd_xhdpi;
            case ENHANCED:
                return R.drawable.icn_ed_xhdpi;
            case HD720:
                return R.drawable.icn_hd1_xhdpi;
            case HD1080:
                return R.drawable.icn_hd2_xhdpi;
            case HD4K:
                return R.drawable.icn_uhd4k_xhdpi;
            case HD8K:
                return R.drawable.icn_uhd8k_xhdpi;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Reads the localized label from the application resources on each call; UNKNOWN gives an
     * empty string, which formatLabel never uses because it skips UNKNOWN.
     */
    @Override
    public String toString() {
        Resources r = App.getInstance().getResources();
        switch (this) {
            case LOW:
                return r.getString(R.string.video_quality_low);
            case STANDARD:
                return r.getString(R.string.video_quality_standard);
            case ENHANCED:
                return r.getString(R.string.video_quality_enhanced);
            case HD720:
                return r.getString(R.string.video_quality_hd720);
            case HD1080:
                return r.getString(R.string.video_quality_hd1080);
            case HD4K:
                return r.getString(R.string.video_quality_hd4k);
            case HD8K:
                return r.getString(R.string.video_quality_hd8K);
            default:
                return "";
        }
    }
}
