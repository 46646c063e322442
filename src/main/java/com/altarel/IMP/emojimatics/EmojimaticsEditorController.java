package com.altarel.IMP.emojimatics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.altarel.IMP.imagemanager.Image;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.viewcontroller.BaseViewController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.URL;

import java.util.Map;

/**
 * The emoji editor: the photo with an emoji above or below each face (EmojimaticsView). A tap on a
 * face or its emoji selects that face, a tap on an emoji of the bar below gives it to the selected
 * face. Next keeps the faces' emojis in the source and goes on to the preview, which saves or
 * shares; the completion handler set here is handed on to the preview.
 */
public class EmojimaticsEditorController extends BaseViewController implements View.OnTouchListener {
    private EmojimaticSource source;
    private int editSource;
    private EmojimaticsView emojimaticsView;
    private int selectedFaceId = -1;

    public void setSource(EmojimaticSource source) {
        this.source = source;
    }

    public EmojimaticSource getSource() {
        return source;
    }

    /** The handler hears the preview controller when the emojimatic is saved or dropped. */
    public void setCompletionHandler(PresentationCompletionHandler handler) {
        super.setCompletionHandler(handler);
    }

    public void setEditSource(int editSource) {
        this.editSource = editSource;
    }

    public int getEditSource() {
        return editSource;
    }

    public EmojimaticsView getEmojimaticsView() {
        return emojimaticsView;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);

        emojimaticsView = new EmojimaticsView(inflater.getContext(), null);
        emojimaticsView.setEmojimatic(source);
        Bitmap photo = decodePhoto(source.getSourceItem());
        if (photo != null) {
            emojimaticsView.setImage(new Image(photo));
        }
        emojimaticsView.setOnTouchListener(this);
        root.addView(emojimaticsView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout emojiBar = new LinearLayout(inflater.getContext());
        emojiBar.setOrientation(LinearLayout.HORIZONTAL);
        for (final Integer resId : FaceSentiment.getEmojiResourceIds()) {
            ImageButton button = new ImageButton(inflater.getContext());
            button.setImageResource(resId);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectEmoji(resId);
                }
            });
            emojiBar.addView(button);
        }
        root.addView(emojiBar);

        Button next = new Button(inflater.getContext());
        next.setText(R.string.emojimatics_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreview();
            }
        });
        root.addView(next);
        return root;
    }

    /** Selects the face whose box or emoji holds the point; returns its id, or -1. */
    public int selectFaceAt(int x, int y) {
        for (Map.Entry<Integer, EmojiPlacement> entry : emojimaticsView.getFaceAndEmojiRectangles().entrySet()) {
            EmojiPlacement placement = entry.getValue();
            if (placement.getFaceRect().contains(x, y)
                    || (placement.getEmojiRect() != null && placement.getEmojiRect().contains(x, y))) {
                selectedFaceId = entry.getKey();
                emojimaticsView.selectFace(selectedFaceId);
                return selectedFaceId;
            }
        }
        return -1;
    }

    /** Gives the emoji to the selected face; nothing happens while no face is selected. */
    public void selectEmoji(int resId) {
        if (selectedFaceId != -1) {
            emojimaticsView.setSelectedEmoji(resId);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            selectFaceAt((int) event.getX(), (int) event.getY());
        }
        return true;
    }

    /** Keeps the faces' emojis in the source, then shows the preview in place of the editor. */
    public void showPreview() {
        source.saveFaces();
        EmojimaticsPreviewController preview = new EmojimaticsPreviewController();
        preview.setSource(source);
        preview.setEditSource(editSource);
        preview.setCompletionHandler(getCompletionHandler());
        setCompletionHandler(null);
        dismiss(RESULT_OK);
        preview.showModal(null);
    }

    static Bitmap decodePhoto(MediaItem item) {
        URL url = item != null ? item.getUrl() : null;
        if (url == null || !url.isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(url.getPath());
    }
}
