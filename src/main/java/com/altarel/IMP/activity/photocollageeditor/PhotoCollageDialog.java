/*
 * Builds a tappable ImageView as the content and, only when a collage was set, starts one renderer
 * at the display's width in pixels. onDestroyView cancels the renderer and drops the view, so a
 * late callback changes nothing.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.altarel.IMP.ui.viewcontroller.ViewController;

/**
 * Shows a photo collage modally: the collage is rendered (PhotoCollageRenderer) at the screen's
 * width and the picture is shown once ready. Back or a tap closes it.
 */
public class PhotoCollageDialog extends ViewController {
    /**
     * Must be set before the content view is created; setting it later starts no new render.
     */
    private PhotoCollage photoCollage;
    private PhotoCollageRenderer renderer;
    private ImageView imageView;

    public void setPhotoCollage(PhotoCollage photoCollage) {
        this.photoCollage = photoCollage;
    }

    public PhotoCollage getPhotoCollage() {
        return photoCollage;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageView = new ImageView(inflater.getContext());
        // Lets the view take the bitmap's aspect ratio instead of a fixed box.
        imageView.setAdjustViewBounds(true);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // With no collage the dialog shows an empty view that a tap still closes.
        if (photoCollage != null) {
            int size = inflater.getContext().getResources().getDisplayMetrics().widthPixels;
            renderer = new PhotoCollageRenderer(inflater.getContext(), photoCollage, size, true);
            renderer.start(new PhotoCollageRenderer.ProgressCallback() {
                @Override
                public void onProgress(PhotoCollageRenderer r, float value) {
                }
            }, new PhotoCollageRenderer.RenderCallback() {
                @Override
                public void onRenderComplete(PhotoCollageRenderer r, Bitmap bitmap, Throwable t) {
                    // A null bitmap leaves the view empty; the null view check stops a callback
                    // that arrives after onDestroyView.
                    if (bitmap != null && imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }
        return imageView;
    }

    @Override
    public void onDestroyView() {
        if (renderer != null) {
            renderer.cancel();
            // Nulling it keeps a second onDestroyView from cancelling again.
            renderer = null;
        }
        imageView = null;
        super.onDestroyView();
    }
}
