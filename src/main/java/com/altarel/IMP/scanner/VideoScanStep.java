/*
 * Supplies the video values a ScanStep needs: the scanner's video media type, the item factory's
 * video type and the media store's external video content URI.
 */
package com.altarel.IMP.scanner;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * Videos of the media store.
 */
class VideoScanStep extends ScanStep
{
    VideoScanStep(MediaScanner scanner)
    {
        super(scanner);
    }

    @Override
    int getMediaType()
    {
        return MediaScanner.MEDIA_TYPE_VIDEO;
    }

    @Override
    int getItemMediaType()
    {
        return MediaItemFactory.TYPE_VIDEO;
    }

    @Override
    Uri getContentUri()
    {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }
}
