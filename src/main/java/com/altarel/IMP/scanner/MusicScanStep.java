/*
 * Points the shared media-store scan at the external audio table.
 */
package com.altarel.IMP.scanner;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * Music tracks of the media store.
 */
class MusicScanStep extends ScanStep
{
    MusicScanStep(MediaScanner scanner)
    {
        super(scanner);
    }

    @Override
    int getMediaType()
    {
        return MediaScanner.MEDIA_TYPE_MUSIC;
    }

    @Override
    int getItemMediaType()
    {
        // Gives each item the same audio type that music file extensions get.
        return MediaItemFactory.TYPE_AUDIO;
    }

    @Override
    Uri getContentUri()
    {
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }
}
