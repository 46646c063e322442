/*
 * Sorts videos into quality tiers by their shorter side, maps tiers to and from transcoder
 * profiles, and supplies each tier's label and badge. fromMediaItem uses the camera rule, which
 * also weighs bitrate, or the plain rule. fromProfile caps that result at the chosen profile's
 * tier, and getUploadQualityFromSettings does the same with the profile from settings.
 * chooseLowerQuality compares tiers by declaration order.
 */
package com.altarel.IMP.activity.video;

import android.content.res.Resources;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.transfermanager.transfer.TranscodingTransfer;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;
import com.altarel.transcoder.HelixVideoTranscoder;

public enum VideoQuality
{
    /**
     * Declaration order matters: chooseLowerQuality compares ordinals, so UNKNOWN ranks above
     * HD8K, and knownValues drops exactly one constant.
     */
    LOW, STANDARD, ENHANCED, HD720, HD1080, HD4K, HD8K, UNKNOWN;

    private static final int DIMENSION_200 = 200;
    private static final int DIMENSION_360 = 360;
    private static final int DIMENSION_480 = 480;
    private static final int DIMENSION_720 = 720;
    private static final int DIMENSION_1080 = 1080;
    private static final int DIMENSION_2160 = 2160;
    private static final int DIMENSION_4320 = 4320;
    /**
     * 640 * 1024 * 4 = 2,621,440. A camera video whose short side falls from 360 to 719 is
     * ENHANCED at or above this bitrate.
     */
    private static final int BITRATE_ENHANCED_TRESHOLD = 640 * 1024 * 4;

    public static VideoQuality chooseLowerQuality( VideoQuality q1, VideoQuality q2 )
    {
        // Returns the constant declared earlier, or q2 on a tie. For example, (HD720, STANDARD)
        // gives STANDARD and (ENHANCED, UNKNOWN) gives ENHANCED.
        return q1.compareTo( q2 ) >= 0 ? q2 : q1;
    }

    private static VideoQuality fromCameraItem( int width, int height, long bitrate )
    {
        // Orientation does not matter: 1280x720 and 720x1280 both have a short side of 720 and are
        // HD720.
        int minWidth = Math.min( width, height );
        int maxWidth = Math.max( width, height );

        // A zero on either side means the dimensions are missing.
        if ( minWidth == 0 )
            return UNKNOWN;

        if ( minWidth < 200 )
            return LOW;
        else if ( minWidth >= 200 && minWidth < 360 )
            return STANDARD;
        else if ( minWidth >= 360 && minWidth < 480 )
        {
            // A short side from 360 to 479 counts only with a long side of 480 or more. For
            // example, 640x360 at 3,000,000 is ENHANCED, while 400x400 stays STANDARD.
            if ( maxWidth >= 480 )
                return bitrate >= BITRATE_ENHANCED_TRESHOLD ? ENHANCED : STANDARD;
            else
                return STANDARD;
        }
        else if ( minWidth >= 480 && minWidth < 720 )
            return bitrate >= BITRATE_ENHANCED_TRESHOLD ? ENHANCED : STANDARD;
        else if ( minWidth >= 720 && minWidth < 1080 )
            return HD720;
        else if ( minWidth >= 1080 && minWidth < 2160 )
            return HD1080;
        else if ( minWidth >= 2160 && minWidth < 4320 )
            return HD4K;
        else if ( minWidth >= 4320 )
            return HD8K;
        else
            return UNKNOWN;
    }

    public static VideoQuality fromMediaItem( MediaItem item )
    {
        // Only items whose source is android_camera have their bitrate weighed.
        if ( "android_camera".equals( item.getSource() ) )
            return fromCameraItem( item.getWidth(), item.getHeight(), getBitrate( item ) );
        else
            return fromNonCameraItem( item.getWidth(), item.getHeight() );
    }

    /**
     * Uses the same bands as the camera rule but without the bitrate test, so 854x480 is always
     * ENHANCED.
     */
    private static VideoQuality fromNonCameraItem( int width, int height )
    {
        int minWidth = Math.min( width, height );
        int maxWidth = Math.max( width, height );

        if ( minWidth == 0 )
            return UNKNOWN;

        if ( minWidth < 200 )
            return LOW;
        else if ( minWidth >= 200 && minWidth < 360 )
            return STANDARD;
        else if ( minWidth >= 360 && minWidth < 480 )
        {
            if ( maxWidth >= 480 )
                return ENHANCED;
            else
                return STANDARD;
        }
        else if ( minWidth >= 480 && minWidth < 720 )
            return ENHANCED;
        else if ( minWidth >= 720 && minWidth < 1080 )
            return HD720;
        else if ( minWidth >= 1080 && minWidth < 2160 )
            return HD1080;
        else if ( minWidth >= 2160 && minWidth < 4320 )
            return HD4K;
        else if ( minWidth >= 4320 )
            return HD8K;
        else
            return UNKNOWN;
    }

    public static VideoQuality fromProfile( MediaItem item, HelixVideoTranscoder.Profile profile )
    {
        VideoQuality quality = VideoQuality.fromMediaItem( item );

        // The profile caps the item's own tier. For example, a 1920x1080 item with HD720 gives
        // HD720, while a 320x240 item gives STANDARD; NOCOMPRESS keeps the item's tier.
        switch ( profile )
        {
        case STANDARD:
            return chooseLowerQuality( VideoQuality.STANDARD, quality );
        case ENHANCED:
            return chooseLowerQuality( VideoQuality.ENHANCED, quality );
        case HD720:
            return chooseLowerQuality( VideoQuality.HD720, quality );
        case HD1080P:
            return chooseLowerQuality( VideoQuality.HD1080, quality );
        case NOCOMPRESS:
            return quality;
        default:
            return UNKNOWN;
        }
    }

    private static long getBitrate( MediaItem item )
    {
        long bitrate = item.getVideoBitrate();
        long fallbackBitrate = item.getFallbackBitrate();

        // A zero video bitrate falls back to getFallbackBitrate.
        if ( bitrate == 0 )
            bitrate = fallbackBitrate;

        return bitrate;
    }

    public static VideoQuality getUploadQualityFromSettings( MediaItem item )
    {
        return VideoQuality.fromProfile( item, TranscodingTransfer.getSettingsProfile() );
    }

    public static VideoQuality[] knownValues()
    {
        VideoQuality[] values = VideoQuality.values();
        // One slot smaller than values() to leave out UNKNOWN, which relies on UNKNOWN being
        // declared exactly once.
        VideoQuality[] knownValues = new VideoQuality[values.length - 1];

        int knownIndex = 0;

        for ( VideoQuality value : values )
            if ( value != UNKNOWN )
                knownValues[knownIndex++] = value;

        return knownValues;
    }

    public int getImageId()
    {
        // LOW and UNKNOWN have no badge and throw IllegalArgumentException, so callers must
        // exclude them first.
        switch ( this )
        {
        case LOW:
            throw new IllegalArgumentException();
        case STANDARD:
            return R.drawable.icn_sd_xhdpi;
        case ENHANCED:
            return R.drawable.icn_ed_xhdpi;
        case HD1080:
            return R.drawable.icn_hd2_xhdpi;
        case HD720:
            return R.drawable.icn_hd1_xhdpi;
        case HD4K:
            return R.drawable.icn_uhd4k_xhdpi;
        case HD8K:
            return R.drawable.icn_uhd8k_xhdpi;
        case UNKNOWN:
            throw new IllegalArgumentException();
        default:
            throw new IllegalArgumentException();
        }
    }

    public long getSizeEstimateInBytes( MediaItem item )
    {
        // Estimates through the tier's transcoder profile, so LOW and STANDARD give the same
        // estimate.
        return TranscodingTransfer.estimateSizeInBytes( item, toProfile() );
    }

    public HelixVideoTranscoder.Profile toProfile()
    {
        // LOW maps to STANDARD, and HD4K, HD8K and UNKNOWN map to NOCOMPRESS, so a round trip
        // through fromProfile does not always return the same tier.
        switch ( this )
        {
        case LOW:
            return HelixVideoTranscoder.Profile.STANDARD;
        case STANDARD:
            return HelixVideoTranscoder.Profile.STANDARD;
        case ENHANCED:
            return HelixVideoTranscoder.Profile.ENHANCED;
        case HD1080:
            return HelixVideoTranscoder.Profile.HD1080P;
        case HD720:
            return HelixVideoTranscoder.Profile.HD720;
        case HD4K:
            return HelixVideoTranscoder.Profile.NOCOMPRESS;
        case HD8K:
            return HelixVideoTranscoder.Profile.NOCOMPRESS;
        case UNKNOWN:
            return HelixVideoTranscoder.Profile.NOCOMPRESS;
        default:
            return HelixVideoTranscoder.Profile.NOCOMPRESS;
        }
    }

    @Override
    public String toString()
    {
        // Labels come from app resources; UNKNOWN gets an empty string.
        Resources res = App.getInstance().getResources();

        switch ( this )
        {
        case LOW:
            return res.getString( R.string.video_quality_low );
        case STANDARD:
            return res.getString( R.string.video_quality_standard );
        case ENHANCED:
            return res.getString( R.string.video_quality_enhanced );
        case HD1080:
            return res.getString( R.string.video_quality_hd1080 );
        case HD720:
            return res.getString( R.string.video_quality_hd720 );
        case HD4K:
            return res.getString( R.string.video_quality_hd4k );
        case HD8K:
            return res.getString( R.string.video_quality_hd8K );
        default:
            return "";
        }
    }
}
