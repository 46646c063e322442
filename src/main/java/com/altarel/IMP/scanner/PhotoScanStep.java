/*
 * Points the shared media-store scan at the external images table.
 */
package com.altarel.IMP.scanner;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * Photos of the media store.
 */
class PhotoScanStep extends ScanStep
{
    PhotoScanStep(MediaScanner scanner)
    {
        super(scanner);
    }

    @Override
    int getMediaType()
    {
        return MediaScanner.MEDIA_TYPE_PHOTO;
    }

    @Override
    int getItemMediaType()
    {
        // Gives each item the same photo type that image file extensions get.
        return MediaItemFactory.TYPE_PHOTO;
    }

    @Override
    Uri getContentUri()
    {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }
}
