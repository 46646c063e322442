/*
 * A card that shows one story scene: its thumbnail, a play icon and duration for videos, edit and
 * select buttons, and, optionally, analysis text for photos. Child views are looked up in
 * onFinishInflate, so any method that touches them must run after inflation. setScene binds the
 * card: a null scene hides the controls and clears the thumbnail, and otherwise visibility follows
 * the scene's type. setShowsAnalysisData and setIsDuplicate only store flags that are read during
 * binding, so they must be called before setScene to affect what is shown.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.ui.view.ImageCancelable;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.mediatiles.CardView;
import com.altarel.RealPlayerCloud.R;

import java.util.Locale;

public final class VideoStorySceneCardView extends CardView implements ImageCancelable {
    private TextView mDebugTextView;
    private ImageButton mEditButton;
    private TextView mDurationView;
    private ImageButton mSelectButton;
    private View mPlayIcon;
    private ImageView mThumbnailView;
    private Segment mScene;
    private boolean mShowsAnalysisData;
    private boolean mIsDuplicate;

    public VideoStorySceneCardView(Context context) {
        this(context, null);
    }

    public VideoStorySceneCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoStorySceneCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void cancelImageLoading() {
        mThumbnailView.cancelImageLoading();
    }

    public int getContextMenuAlignOffsetX() {
        // The anchor is the edit button's horizontal centre in its parent's coordinates when the
        // button is visible, for example left 300 and width 48 give 324. Otherwise it is half the
        // card's width.
        return mEditButton.getVisibility() == View.VISIBLE ? mEditButton.getLeft() + mEditButton.getWidth() / 2 : getWidth() / 2;
    }

    public int getContextMenuAlignOffsetY() {
        // This is the vertical counterpart of the X offset, using the button's top and height, or
        // else half the card's height.
        return mEditButton.getVisibility() == View.VISIBLE ? mEditButton.getTop() + mEditButton.getHeight() / 2 : getHeight() / 2;
    }

    public Segment getScene() {
        return mScene;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mDebugTextView = (TextView) findViewById(R.id.debug);
        mSelectButton = (ImageButton) findViewById(R.id.select_button);
        mPlayIcon = findViewById(R.id.play_icon);
        mEditButton = (ImageButton) findViewById(R.id.edit_button);
        mDurationView = (TextView) findViewById(R.id.duration);
        mThumbnailView = (ImageView) findViewById(R.id.thumbnail);
    }

    @Override
    protected void onSelectedChanged(boolean selected) {
        // Keeps the select button's selected state in step with the card's.
        mSelectButton.setSelected(selected);
    }

    public void setIsDuplicate(boolean isDuplicate) {
        mIsDuplicate = isDuplicate;
    }

    public void setOnContentClickListener(View.OnClickListener listener) {
        // Content clicks go to the view that getPanelView(4) returns, not to the card itself.
        getPanelView(4).setOnClickListener(listener);
    }

    public void setOnContentLongClickListener(View.OnLongClickListener listener) {
        getPanelView(4).setOnLongClickListener(listener);
    }

    public void setOnEditClickListener(View.OnClickListener listener) {
        mEditButton.setOnClickListener(listener);
    }

    public void setScene(Segment scene) {
        mScene = scene;

        if (mScene == null) {
            onBindToNull();
        }
        else {
            onBindToData(mScene);
        }
    }

    public void setShowsAnalysisData(boolean show) {
        mShowsAnalysisData = show;
    }

    private String makeDebugString(Segment scene) {
        MediaItem mi = scene.getMediaItem();
        StringBuffer sb = new StringBuffer(256);

        sb.append("File: " + mi.getFileName() + "\n");
        // Bit 0x20000 of the analysis flags is what this line reports as the face flag.
        sb.append("Has Face: " + (((mi.getAnalysisFlags() & 0x20000) != 0) ? "true" : "false") + "\n");
        sb.append("Is Duplicate: " + (mIsDuplicate ? "true" : "false") + "\n");
        // String.format without a locale uses the default one, so the decimal separator can differ
        // between devices.
        sb.append("Sharpness: " + String.format("%.3f", mi.getSharpness()) + "\n");
        sb.append("Score: " + String.format("%.3f", mi.getScore()) + "\n");
        return sb.toString();
    }

    private String makeDurationString(long duration) {
        // The duration is read as milliseconds, with integer division truncating. For example,
        // 125900 gives "2:05". Minutes never roll into hours, so 3700000 gives "61:40". Locale.US
        // keeps the digits ASCII.
        long minutes = duration / 1000 / 60;
        long seconds = (duration / 1000) % 60;

        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    private void onBindToData(Segment scene) {
        mThumbnailView.setImageURL(scene.getThumbnailUrl());
        mPlayIcon.setVisibility(scene.isVideo() ? VISIBLE : GONE);
        mEditButton.setVisibility(View.VISIBLE);
        mSelectButton.setVisibility(View.VISIBLE);

        if (scene.isVideo()) {
            mDurationView.setText(makeDurationString(scene.getDuration()));
            mDurationView.setVisibility(View.VISIBLE);
        }
        else {
            // The text is cleared as well as hidden, so a duration from an earlier bind does not
            // stay in the view.
            mDurationView.setText("");
            mDurationView.setVisibility(View.GONE);
        }

        // Debug text needs both the flag and a photo scene, so video scenes never show it.
        if (mShowsAnalysisData && scene.isPhoto()) {
            mDebugTextView.setText(makeDebugString(scene));
            mDebugTextView.setVisibility(View.VISIBLE);
        }
        else {
            mDebugTextView.setText("");
            mDebugTextView.setVisibility(View.GONE);
        }
    }

    private void onBindToNull() {
        // Duration and debug text are only hidden here, not cleared. onBindToData rewrites them on
        // the next non-null bind.
        mThumbnailView.setImageURL(null);
        mDebugTextView.setVisibility(View.GONE);
        mSelectButton.setVisibility(View.GONE);
        mPlayIcon.setVisibility(View.GONE);
        mEditButton.setVisibility(View.GONE);
        mDurationView.setVisibility(View.GONE);
    }
}
