/*
 * Shows the edited photo as one rendered bitmap and lets the user keep or drop it. createView
 * reads the source, so setSource must be called before the view is made. It renders the photo and
 * the faces' emojis through an EmojimaticsView that is never shown, and puts the result in a plain
 * ImageView above Save and Cancel. Both buttons record an emojimatics event and close the
 * controller. Only a save whose library call returns without throwing sets saved and closes with
 * RESULT_OK.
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

import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.imagemanager.Image;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.ui.viewcontroller.BaseViewController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.Logger;

/**
 * The emoji editor's last step: the photo with its emojis as it will be kept. Save stores the
 * emojimatic (the photo and its faces with their emojis) in the library; either way the completion
 * handler hears of it, and isSaved tells which.
 */
public class EmojimaticsPreviewController extends BaseViewController {
    private EmojimaticSource source;
    private int editSource;
    /**
     * Set only after the library call returns without throwing; it stays false on cancel or on a
     * failed save.
     */
    private boolean saved;
    /**
     * Stays null when the photo cannot be decoded, for example when the source item's URL is not a
     * file.
     */
    private Bitmap rendered;

    public void setSource(EmojimaticSource source) {
        this.source = source;
    }

    public void setEditSource(int editSource) {
        this.editSource = editSource;
    }

    public boolean isSaved() {
        return saved;
    }

    /** The photo with its emojis, once the view is made. */
    public Bitmap getRenderedBitmap() {
        return rendered;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);

        // A null photo leaves the ImageView empty, but Save still stores the source.
        Bitmap photo = EmojimaticsEditorController.decodePhoto(source.getSourceItem());
        ImageView preview = new ImageView(inflater.getContext());
        if (photo != null) {
            EmojimaticsView renderer = new EmojimaticsView(inflater.getContext(), null);
            renderer.setEmojimatic(source);
            renderer.setImage(new Image(photo));
            rendered = renderer.renderBitmap();
            preview.setImageBitmap(rendered);
        }
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        Button save = new Button(inflater.getContext());
        save.setText(R.string.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        root.addView(save);

        Button cancel = new Button(inflater.getContext());
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.getInstance().trackEmojimatics(false);
                dismissWithResult(RESULT_CANCEL);
            }
        });
        root.addView(cancel);
        return root;
    }

    /** Stores the emojimatic with its faces' emojis and closes with RESULT_OK. */
    public void save() {
        // The faces' emojis are written into the source before it is stored, so the stored entity
        // carries them.
        source.saveFaces();
        try {
            java.util.List<EmojimaticSource> entities = java.util.Collections.singletonList(source);
            // An id of 0 marks a source not yet in the library, which is added; any other id
            // updates the existing entity.
            if (source.getId() == 0) {
                MediaLibrary.getInstance().addEntities(entities);
            } else {
                MediaLibrary.getInstance().saveEntitiesSafely(entities);
            }
            saved = true;
        } catch (Exception e) {
            Logger.error("RP-Emojimatics", "unable to save emojimatic", e);
        }
        EventTracker.getInstance().trackEmojimatics(saved);
        dismissWithResult(saved ? RESULT_OK : RESULT_CANCEL);
    }
}
