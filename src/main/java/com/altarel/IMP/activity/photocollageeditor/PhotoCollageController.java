/*
 * Starts one renderer per collage at EXPORT_HEIGHT and keeps every renderer so that leaving the
 * screen cancels them. The collage count goes to begin before any renderer starts. Each finished
 * render is written as a photo, and its item, or the error, goes to exported under that collage's
 * index. Renders may finish in any order.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.graphics.Bitmap;

import com.altarel.IMP.activity.stickeredphotoeditor.ShareViewController;
import com.altarel.IMP.activity.stickeredphotoeditor.StickeredPhotoExporter;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Turns photo collages into photos to share: each collage is rendered (1600 px high) and written
 * as a JPEG file, the first is shown, and Share closes with RESULT_OK once all are done;
 * getResults gives the photos in collage order. With allow-save, the photos are also added to the
 * library. The screen and its results are ShareViewController's.
 */
public class PhotoCollageController extends ShareViewController {
    /**
     * Collage order here sets the index each result is reported under.
     */
    private final List<PhotoCollage> collages = new ArrayList<PhotoCollage>();
    /**
     * Filled by exportAll; onDestroyView cancels and empties it.
     */
    private final List<PhotoCollageRenderer> renderers = new ArrayList<PhotoCollageRenderer>();

    public void setCollage(PhotoCollage collage) {
        // Replaces any collages set before with this one.
        collages.clear();
        collages.add(collage);
    }

    public void setCollages(List<PhotoCollage> items) {
        collages.clear();
        collages.addAll(items);
    }

    @Override
    public void onDestroyView() {
        // Every renderer started is cancelled before the view goes away.
        for (PhotoCollageRenderer renderer : renderers) {
            renderer.cancel();
        }
        renderers.clear();
        super.onDestroyView();
    }

    @Override
    protected void exportAll() {
        final Context context = preview.getContext();
        begin(collages.size());
        for (int i = 0; i < collages.size(); i++) {
            // Each callback keeps its own collage's position, whatever order the renders finish
            // in.
            final int index = i;
            PhotoCollageRenderer renderer = new PhotoCollageRenderer(context, collages.get(i), EXPORT_HEIGHT, false);
            renderers.add(renderer);
            renderer.start(new PhotoCollageRenderer.ProgressCallback() {
                @Override
                public void onProgress(PhotoCollageRenderer r, float value) {
                }
            }, new PhotoCollageRenderer.RenderCallback() {
                @Override
                public void onRenderComplete(PhotoCollageRenderer r, Bitmap bitmap, Throwable t) {
                    MediaItem item = null;
                    // Only a render with no error and a bitmap is written; otherwise item stays
                    // null and t, which may itself be null, is passed on.
                    if (t == null && bitmap != null) {
                        try {
                            item = StickeredPhotoExporter.writePhoto(bitmap,
                                    StickeredPhotoExporter.newPhotoFile(context, "Collage_"));
                            if (allowSave) {
                                MediaLibrary.getInstance().addEntities(Collections.singletonList(item));
                            }
                            // Only the first collage's picture is shown, and only while the
                            // preview exists.
                            if (index == 0 && preview != null) {
                                preview.setImageBitmap(bitmap);
                            }
                        } catch (Exception e) {
                            // A failure while writing or adding to the library replaces t, so
                            // exported gets a null item with that exception, even if the file was
                            // written.
                            item = null;
                            t = e;
                        }
                    }
                    // Reached once per render callback, whether it succeeded or failed.
                    exported(index, item, t);
                }
            });
        }
    }
}
