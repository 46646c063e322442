package com.altarel.IMP.activity.photocollageeditor;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.altarel.IMP.activity.stickeredphotoeditor.StickeredPhotoExporter;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Turns photo collages into photos to share: each collage is rendered (1600 px high) and written
 * as a JPEG file, the first is shown, and Share closes with RESULT_OK once all are done;
 * getResults gives the photos in collage order. With allow-save, the photos are also added to the
 * library.
 */
public class PhotoCollageController extends ViewController {
    private static final int EXPORT_SIZE = 1600;

    private final List<PhotoCollage> collages = new ArrayList<PhotoCollage>();
    private final List<MediaItem> results = new ArrayList<MediaItem>();
    private final List<PhotoCollageRenderer> renderers = new ArrayList<PhotoCollageRenderer>();
    private Throwable error;
    private boolean editable = true;
    private boolean allowSave;
    private int pending;
    private ImageView preview;
    private Button shareButton;

    public void setCollage(PhotoCollage collage) {
        collages.clear();
        collages.add(collage);
    }

    public void setCollages(List<PhotoCollage> items) {
        collages.clear();
        collages.addAll(items);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setAllowSave(boolean allowSave) {
        this.allowSave = allowSave;
    }

    public Throwable getError() {
        return error;
    }

    public MediaItem getResult() {
        return results.isEmpty() ? null : results.get(0);
    }

    public List<MediaItem> getResults() {
        return results;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        preview = new ImageView(inflater.getContext());
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        shareButton = new Button(inflater.getContext());
        shareButton.setText(R.string.share);
        shareButton.setEnabled(false);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(error == null ? RESULT_OK : RESULT_CANCEL);
            }
        });
        root.addView(shareButton);
        renderAll(inflater);
        return root;
    }

    @Override
    public void onDestroyView() {
        for (PhotoCollageRenderer renderer : renderers) {
            renderer.cancel();
        }
        renderers.clear();
        super.onDestroyView();
    }

    private void renderAll(final LayoutInflater inflater) {
        results.clear();
        for (int i = 0; i < collages.size(); i++) {
            results.add(null);
        }
        pending = collages.size();
        if (pending == 0) {
            shareButton.setEnabled(true);
        }
        for (int i = 0; i < collages.size(); i++) {
            final int index = i;
            PhotoCollageRenderer renderer = new PhotoCollageRenderer(inflater.getContext(), collages.get(i), EXPORT_SIZE, false);
            renderers.add(renderer);
            renderer.start(new PhotoCollageRenderer.ProgressCallback() {
                @Override
                public void onProgress(PhotoCollageRenderer r, float value) {
                }
            }, new PhotoCollageRenderer.RenderCallback() {
                @Override
                public void onRenderComplete(PhotoCollageRenderer r, Bitmap bitmap, Throwable t) {
                    if (t == null && bitmap != null) {
                        try {
                            MediaItem item = StickeredPhotoExporter.writePhoto(bitmap,
                                    StickeredPhotoExporter.newPhotoFile(inflater.getContext(), "Collage_"));
                            if (allowSave) {
                                MediaLibrary.getInstance().addEntities(Collections.singletonList(item));
                            }
                            results.set(index, item);
                            if (index == 0 && preview != null) {
                                preview.setImageBitmap(bitmap);
                            }
                        } catch (Exception e) {
                            t = e;
                        }
                    }
                    if (t != null && error == null) {
                        error = t;
                    }
                    if (--pending == 0 && shareButton != null) {
                        shareButton.setEnabled(true);
                    }
                }
            });
        }
    }
}
