/*
 * Shows one RealTimesGroup story as a card: an icon and title picked from its lookback and marked
 * flags, a thumbnail, the display name, and a second line joining the display title with a scene
 * count. Views are resolved in onFinishInflate, and setVideoStory then binds the story or blanks
 * the card. Selection mode from CardView hides the hide button, disables edit and share, and sends
 * clicks on panels 4, 0 and 2 to the select listener instead of the content listeners. The content
 * listeners are kept in fields so they can be put back when selection ends.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.ui.view.ImageCancelable;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.URL;

import java.util.List;

public final class VideoStoryCardView extends CardView implements ImageCancelable {
    /**
     * Bound story; null leaves the card blank, hides the hide button and disables share.
     */
    private RealTimesGroup videoStory;

    private TextView title;
    private com.altarel.IMP.ui.view.ImageView thumbnail;
    private LinearLayout textShadow;
    private TextView infoLine1;
    private TextView infoLine2;
    private Button editButton;
    private Button shareButton;
    private ImageView storyTypeIcon;
    private ImageButton hideButton;
    private ImageButton selectButton;

    /**
     * Stored so the panels can be given these listeners again after selection mode, which detaches
     * them.
     */
    private View.OnLongClickListener contentLongClickListener;
    private View.OnClickListener contentClickListener;
    private View.OnClickListener selectClickListener;

    public VideoStoryCardView(Context context) {
        this(context, null);
    }

    public VideoStoryCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoStoryCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * setVideoStory must assign the field before calling here, because updateHideButton,
     * noteArtworkDidChange and updateShareEnabled read the field, not this argument.
     */
    private void bindVideoStory(RealTimesGroup videoStory) {
        Resources resources = getResources();

        // The count is read after updateCount, so the label shows the refreshed value.
        videoStory.updateCount();
        int sceneCount = videoStory.getSceneCount();

        boolean tripEnabled = videoStory.isMarked();
        boolean lookbackStory = videoStory.isLookbackStory();
        // Lookback takes precedence over the marked flag: a lookback story that is also marked
        // still gets the lookback icon, and only an unmarked, non-lookback story gets the plain
        // one.
        int storyTypeIconResId = (lookbackStory ? R.drawable.img_card_lookback :
                (tripEnabled ? R.drawable.img_card_story_premium : R.drawable.img_card_story));
        storyTypeIcon.setImageResource(storyTypeIconResId);

        // The title follows the same precedence as the icon, so the two always agree.
        int titleResId = (lookbackStory ? R.string.story_card_title_lookback_story :
                (tripEnabled ? R.string.story_card_title_top_story : R.string.story_card_title_story));
        title.setText(titleResId);
        updateHideButton();
        noteArtworkDidChange();

        String displayName = videoStory.getDisplayName();
        String displayTitle = videoStory.getDisplayTitle();

        // Only a count of exactly 1 uses the singular string; counts of 0 and 2 both use the
        // plural one.
        String scenesString = (1 != sceneCount) ?
                resources.getString(R.string.cv_rt_scenes, sceneCount) :
                resources.getString(R.string.cv_rt_scene, sceneCount);
        String infoLine2String = displayTitle;

        if (null == displayName) {
            displayName = "";
        }
        if (null == infoLine2String) {
            infoLine2String = "";
        }

        // A non-empty title is separated from the scene text by six spaces; for example a title of
        // "Beach" with 3 scenes gives "Beach", six spaces, then the plural scenes string, while a
        // null title gives the scenes string alone.
        infoLine2String += (0 < infoLine2String.length()) ? "      " : "";
        infoLine2String += scenesString;

        infoLine1.setText(displayName);
        infoLine2.setText(infoLine2String);

        // The gradient is drawn if either line has text and cleared only when both are empty.
        if ((0 < displayName.length()) || (0 < infoLine2String.length())) {
            textShadow.setBackgroundResource(R.drawable.bkg_gradient_vert_black_00_99);
        } else {
            textShadow.setBackgroundColor(Color.TRANSPARENT);
        }

        updateShareEnabled();
    }

    /**
     * Blanks the icon, title, both info lines and the thumbnail URL, then refreshes hide and share
     * against the now-null field.
     */
    private void onBindToNull() {
        storyTypeIcon.setImageResource(R.drawable.img_card_story);
        title.setText("");
        thumbnail.setImageURL(null);
        infoLine1.setText("");
        infoLine2.setText("");
        updateHideButton();
        updateShareEnabled();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        storyTypeIcon = (ImageView) findViewById(R.id.story_type_icon);
        title = (TextView) findViewById(com.facebook.core.R.id.title);

        hideButton = (ImageButton) findViewById(R.id.hide_button);
        selectButton = (ImageButton) findViewById(R.id.select_button);
        thumbnail = (com.altarel.IMP.ui.view.ImageView) findViewById(R.id.thumbnail);
        textShadow = (LinearLayout) findViewById(R.id.text_shadow);
        infoLine1 = (TextView) findViewById(R.id.info_line_1);
        infoLine2 = (TextView) findViewById(R.id.info_line_2);
        editButton = (Button) findViewById(R.id.edit_button);
        shareButton = (Button) findViewById(R.id.share_button);
    }

    @Override
    protected void onSelectableChanged(boolean selectable) {
        // Entering selection mode shows the select button, hides hide, stops edit and share from
        // responding, and reroutes panel clicks to the select listener.
        selectButton.setVisibility(selectable ? VISIBLE : GONE);
        updateHideButton();

        editButton.setEnabled(!selectable);
        editButton.setClickable(!selectable);
        shareButton.setClickable(!selectable);
        updateShareEnabled();

        updateLongClickListeners();
        updateClickListeners();
    }

    @Override
    protected void onSelectedChanged(boolean selected) {
        selectButton.setSelected(selected);
    }

    private void updateLongClickListeners() {
        boolean selectable = isSelectable();

        // Long presses are removed from all three panels while selectable.
        getPanelView(4)
                .setOnLongClickListener(selectable ? null : contentLongClickListener);
        getPanelView(0).setOnLongClickListener(selectable ? null : contentLongClickListener);
        getPanelView(2).setOnLongClickListener(selectable ? null : contentLongClickListener);
    }

    private void updateHideButton() {
        int visibility = (isSelectable() || (null == videoStory)) ? View.GONE : View.VISIBLE;
        hideButton.setVisibility(visibility);
    }

    private void updateShareEnabled() {
        // Share here does not depend on the marked flag; a bound story outside selection mode is
        // enough to enable it.
        shareButton.setEnabled(!isSelectable() && (null != videoStory));
    }

    public RealTimesGroup getVideoStory() {
        return videoStory;
    }

    @Override
    public void cancelImageLoading() {
        thumbnail.cancelImageLoading();
    }

    @Override
    public void noteArtworkDidChange() {
        // Does nothing without a story, so the previous image stays until onBindToNull clears it.
        if (null != videoStory) {
            Theme theme = videoStory.getOrCreateTheme();
            // The theme's background artwork is used when present; otherwise the first entry from
            // getThumbnailURLs(1) is used, and an empty list sets a null URL.
            if (null == theme.getBackgroundItemArtworkURL()) {
                List<URL> urls = videoStory.getThumbnailURLs(1);
                int size = urls.size();
                thumbnail.setImageURL(size > 0 ? urls.get(0) : null);
            } else {
                thumbnail.setImageURL(theme.getBackgroundItemArtworkURL());
            }
        }
    }

    public void setOnContentClickListener(View.OnClickListener listener) {
        contentClickListener = listener;
        updateClickListeners();
    }

    public void setOnContentLongClickListener(OnLongClickListener listener) {
        contentLongClickListener = listener;
        updateLongClickListeners();
    }

    public void setOnEditClickListener(OnClickListener listener) {
        editButton.setOnClickListener(listener);
    }

    public void setOnHideClickListener(OnClickListener listener) {
        hideButton.setOnClickListener(listener);
    }

    public void setOnSelectClickListener(View.OnClickListener listener) {
        // The select button always gets this listener; the panels get it through
        // updateClickListeners only while selectable.
        selectClickListener = listener;
        selectButton.setOnClickListener(listener);
        updateClickListeners();
    }

    public void setOnShareClickListener(OnClickListener listener) {
        shareButton.setOnClickListener(listener);
    }

    /**
     * Only visibility changes here; enabled and clickable state still follow selection mode.
     */
    public void setShowsActionButtons(boolean show) {
        editButton.setVisibility(show ? VISIBLE : GONE);
        shareButton.setVisibility(show ? VISIBLE : GONE);
    }

    public void setVideoStory(RealTimesGroup videoStory) {
        this.videoStory = videoStory;
        if (null != this.videoStory) {
            bindVideoStory(this.videoStory);
        } else {
            onBindToNull();
        }
    }

    // While selecting, every panel selects; otherwise panel 2 ignores plain clicks.
    private void updateClickListeners() {
        boolean selectable = isSelectable();

        getPanelView(4).setOnClickListener(selectable ? selectClickListener : contentClickListener);
        getPanelView(0).setOnClickListener(selectable ? selectClickListener : contentClickListener);
        getPanelView(2).setOnClickListener(selectable ? selectClickListener : null);
    }
}
