package com.altarel.IMP.activity.stickeredphotoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.util.URL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;

/**
 * Saves a stickered photo as a photo: renders the document at the given size (the photo with its
 * stickers drawn in), writes it as a JPEG file in the app's pictures folder and makes a photo item
 * for the file, added to the library when asked. Must be started on a thread with a Looper; the
 * listener hears once, on that thread.
 */
public final class StickeredPhotoExporter {
    public interface ExportListener {
        void onExportComplete(StickeredPhotoExporter exporter, EditorModel document, MediaItem item, Throwable error);
    }

    private static final int PHOTO_MEDIA_TYPE = 0x10000;

    private final Context context;
    private final EditorModel document;
    private final int width;
    private final int height;
    private StickeredPhotoRenderer renderer;
    private File file;

    public StickeredPhotoExporter(Context context, EditorModel document, int width, int height) {
        this.context = context;
        this.document = document;
        this.width = width;
        this.height = height;
    }

    /** The written file, once the export has completed. */
    public File getFile() {
        return file;
    }

    public void cancel() {
        if (renderer != null) {
            renderer.cancel();
        }
    }

    public void startExport(final boolean addToLibrary, StickeredPhotoRenderer.RenderProgressListener progressListener,
            final ExportListener listener) {
        renderer = new StickeredPhotoRenderer(context, document, width, height, false);
        renderer.start(progressListener, new StickeredPhotoRenderer.RenderCompletionListener() {
            @Override
            public void onRenderComplete(StickeredPhotoRenderer r, Bitmap output, Throwable error) {
                MediaItem item = null;
                if (error == null) {
                    try {
                        item = write(output);
                        if (addToLibrary) {
                            MediaLibrary.getInstance().addEntities(Collections.singletonList(item));
                        }
                    } catch (IOException e) {
                        error = e;
                    }
                }
                if (listener != null) {
                    listener.onExportComplete(StickeredPhotoExporter.this, document, item, error);
                }
            }
        });
    }

    private MediaItem write(Bitmap bitmap) throws IOException {
        file = newPhotoFile(context, "Stickered_");
        return writePhoto(bitmap, file);
    }

    /** A new file for a made photo in the app's pictures folder, named by the prefix and the time. */
    public static File newPhotoFile(Context context, String prefix) throws IOException {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return new File(dir, prefix + System.currentTimeMillis() + ".jpg");
    }

    /** Writes the bitmap as a JPEG file and gives the photo item for it. */
    public static MediaItem writePhoto(Bitmap bitmap, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("cannot encode " + file);
            }
        } finally {
            out.close();
        }

        MediaItem item = new MediaItem();
        String path = file.getAbsolutePath();
        item.setPersistentId("file://" + path);
        item.setTitle(file.getName());
        item.setFileName(file.getName());
        item.setMediaType(PHOTO_MEDIA_TYPE);
        item.setUrl(URL.fromFilePath(path));
        item.setAssetUrl(URL.fromFilePath(path));
        item.setLocalFileLocation(1);
        item.setFileSize(file.length());
        item.setVideoWidth(bitmap.getWidth());
        item.setVideoHeight(bitmap.getHeight());
        item.setReleaseDate(new Date(file.lastModified()));
        return item;
    }
}
