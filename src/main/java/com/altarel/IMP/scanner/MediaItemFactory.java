package com.altarel.IMP.scanner;

import android.os.Environment;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.FileUtils;
import com.altarel.util.URL;

import unnamed.GpidHelper;

import java.io.File;
import java.util.Date;
import java.util.Locale;

/**
 * Makes library items for media files of the device.
 */
final class MediaItemFactory
{
    /** Media type bits: photo, plain video, audio. */
    static final int TYPE_PHOTO = 0x10000;
    static final int TYPE_VIDEO = 0x8000;
    static final int TYPE_AUDIO = 0x1;

    private MediaItemFactory()
    {
    }

    /**
     * The media type of a file by its extension, or 0 for files that are not media.
     */
    static int mediaTypeForPath(String path)
    {
        String extension = FileUtils.getExtension(path).toLowerCase(Locale.US);
        switch (extension)
        {
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
            case "webp":
            case "heic":
                return TYPE_PHOTO;
            case "mp4":
            case "m4v":
            case "3gp":
            case "mov":
            case "mkv":
            case "webm":
            case "avi":
                return TYPE_VIDEO;
            case "mp3":
            case "m4a":
            case "aac":
            case "ogg":
            case "wav":
            case "flac":
                return TYPE_AUDIO;
            default:
                return 0;
        }
    }

    /**
     * An item for the file at the path under the root, with its type, size and dates from the
     * file; null for files that are not media.
     */
    static MediaItem createMediaItem(String path, ScanRoot root)
    {
        File file = new File(path);
        int type = mediaTypeForPath(path);
        if (type == 0)
        {
            return null;
        }
        return createMediaItem(path, root, type, file.length(), file.lastModified(), 0, 0, 0);
    }

    /**
     * An item with the given details (sizes in pixels, duration in milliseconds, dates in
     * milliseconds; 0 for unknown).
     */
    static MediaItem createMediaItem(String path, ScanRoot root, int type, long size, long modified, int width,
            int height, long durationMs)
    {
        MediaItem item = new MediaItem();
        item.setPersistentId("local://" + root.name + path);
        item.setDeviceId(root.deviceId);
        item.setProperty(root.name, MediaEntity.PATH);
        item.setTitle(FileUtils.getBaseName(path));
        item.setFileName(FileUtils.getFileName(path));
        item.setMediaType(type);
        item.setAssetUrl(URL.fromFilePath(path));
        // the id that ties the file to its copies elsewhere (the cloud's, a story's scenes), as the older scanner makes it
        item.setGlobalPersistentId(GpidHelper.createGpidFromParts(item.getFileName(), size > 0 ? size : new File(path).length()));
        if (type == TYPE_PHOTO)
        {
            // a photo's artwork is its own file
            item.setArtworkUrl(URL.fromFilePath(path));
        }
        if (type != TYPE_AUDIO && path.contains(File.separator + Environment.DIRECTORY_DCIM + File.separator))
        {
            // a camera photo or video: the story notifications take these
            item.setGenerationType(8);
        }
        item.setLocalFileLocation(1);
        item.setPropertyValue(MediaItem.attributesKey, Integer.valueOf(1)); // a file on the phone: it can be shared, as the older scanner marks it
        if (size > 0)
        {
            item.setFileSize(size);
        }
        if (modified > 0)
        {
            item.setReleaseDate(new Date(modified));
            item.setLastModificationDate(new Date(modified));
        }
        if (width > 0 && height > 0)
        {
            item.setVideoWidth(width);
            item.setVideoHeight(height);
        }
        if (durationMs > 0)
        {
            item.setPlaybackDuration(durationMs / 1000.0);
        }
        return item;
    }
}
