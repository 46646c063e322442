/*
 * Renders each emojimatic source into a shareable photo and collects the resulting media items in
 * source order. The sources must be set with setItem or setItems before the content view is
 * created, because all rendering happens in onCreateContentView. Each photo is decoded, drawn with
 * its emojis by an EmojimaticsView, and written through StickeredPhotoExporter. The first
 * successful rendering becomes the preview, and sources that fail are skipped. The Share button
 * picks its result code from the first recorded error.
 */
package com.altarel.IMP.emojimatics;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.altarel.IMP.activity.stickeredphotoeditor.StickeredPhotoExporter;
import com.altarel.IMP.imagemanager.Image;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns emojimatics into photos to share: each photo is drawn with its faces' emojis and written
 * as a JPEG file, the first is shown, and Share closes with RESULT_OK; getResults gives the photos
 * in order.
 */
public class EmojimaticController extends ViewController {
    /**
     * Both setters replace this list rather than add to it; it is read only when the content view
     * is built.
     */
    private final List<EmojimaticSource> sources = new ArrayList<EmojimaticSource>();
    private final List<MediaItem> results = new ArrayList<MediaItem>();
    /**
     * Only the first failure from any source is kept, and Share uses it to choose the result code.
     */
    private Throwable error;
    private boolean editable = true;

    public void setItem(EmojimaticSource source) {
        sources.clear();
        sources.add(source);
    }

    public void setItems(List<EmojimaticSource> items) {
        sources.clear();
        sources.addAll(items);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public Throwable getError() {
        return error;
    }

    /**
     * Null when no source produced a photo, for example when every source failed.
     */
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
        ImageView preview = new ImageView(inflater.getContext());
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Cleared so that rebuilding the view does not add the same photos to the results twice.
        results.clear();
        for (EmojimaticSource source : sources) {
            try {
                Bitmap photo = EmojimaticsEditorController.decodePhoto(source.getSourceItem());
                // A photo that cannot be decoded is handled like any other exception: that source
                // adds no result.
                if (photo == null) {
                    throw new java.io.FileNotFoundException(String.valueOf(source.getSourceItem()));
                }
                EmojimaticsView renderer = new EmojimaticsView(inflater.getContext(), null);
                renderer.setEmojimatic(source);
                renderer.setImage(new Image(photo));
                Bitmap rendered = renderer.renderBitmap();
                results.add(StickeredPhotoExporter.writePhoto(rendered,
                        StickeredPhotoExporter.newPhotoFile(inflater.getContext(), "Emojimatic_")));
                // For example, if the first source fails and the second succeeds, results holds
                // one item at that point, so the second rendering becomes the preview.
                if (results.size() == 1) {
                    preview.setImageBitmap(rendered);
                }
            } catch (Exception e) {
                if (error == null) {
                    error = e;
                }
            }
        }

        Button share = new Button(inflater.getContext());
        share.setText(R.string.share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One failed source cancels the share even though the photos from the other
                // sources are still in results.
                dismiss(error == null ? RESULT_OK : RESULT_CANCEL);
            }
        });
        root.addView(share);
        return root;
    }
}
