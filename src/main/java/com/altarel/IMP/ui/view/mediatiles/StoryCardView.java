/*
 * Card view for one story group: a title chosen by premium or saved state, a thumbnail, a summary
 * line and a location-and-scene-count line, with hide, select, edit and share buttons. Child views
 * are looked up in onFinishInflate, and the reset and bind overrides clear or fill them. Button
 * visibility, enabled state and click routing are recomputed from selection mode and the bound
 * entity. The stored listeners let the routing be swapped back and forth when the mode flips.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.URL;

import java.util.List;

public final class StoryCardView extends EntityCardView {
    private TextView titleView;
    private ImageButton hideButton;
    private ImageButton selectButton;
    private ImageView thumbnailView;
    private TextView infoLine1View;
    private TextView infoLine2View;
    private Button editButton;
    private Button shareButton;

    /**
     * Stored rather than attached directly because the content target uses it only outside
     * selection mode.
     */
    private OnClickListener contentClickListener;
    private OnLongClickListener contentLongClickListener;
    /**
     * Kept so updateClickListeners can reattach it to all three click targets when selection mode
     * turns on.
     */
    private OnClickListener selectClickListener;

    public StoryCardView(Context context) {
        this(context, null);
    }

    public StoryCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StoryCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Requires onFinishInflate to have run, as do the other setters, since the button fields are
     * null until then.
     */
    public void setShowsActionButtons(boolean showsActionButtons) {
        int visibility = (showsActionButtons) ? View.VISIBLE : View.GONE;
        editButton.setVisibility(visibility);
        shareButton.setVisibility(visibility);
    }

    public void setOnHideClickListener(OnClickListener onClickListener) {
        hideButton.setOnClickListener(onClickListener);
    }

    public void setOnSelectClickListener(OnClickListener onClickListener) {
        selectClickListener = onClickListener;
        selectButton.setOnClickListener(onClickListener);
        updateClickListeners();
    }

    public void setOnEditClickListener(OnClickListener onClickListener) {
        editButton.setOnClickListener(onClickListener);
    }

    public void setOnShareClickListener(OnClickListener onClickListener) {
        shareButton.setOnClickListener(onClickListener);
    }

    public void setOnContentClickListener(OnClickListener onClickListener) {
        contentClickListener = onClickListener;
        updateClickListeners();
    }

    public void setOnContentLongClickListener(OnLongClickListener onLongClickListener) {
        contentLongClickListener = onLongClickListener;
        updateLongClickListeners();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleView = (TextView) findViewById(R.id.title);
        hideButton = (ImageButton) findViewById(R.id.hide_button);
        selectButton = (ImageButton) findViewById(R.id.select_button);
        thumbnailView = (ImageView) findViewById(R.id.thumbnail);
        infoLine1View = (TextView) findViewById(R.id.info_line_1);
        infoLine2View = (TextView) findViewById(R.id.info_line_2);
        editButton = (Button) findViewById(R.id.edit_button);
        shareButton = (Button) findViewById(R.id.share_button);
    }

    @Override
    protected void reset() {
        super.reset();

        titleView.setText("");
        thumbnailView.setImageURL(null);
        infoLine1View.setText("");
        infoLine2View.setText("");
        updateHideButton();
    }

    @Override
    public void setMediaEntity(MediaEntity entity) {
        super.setMediaEntity(entity);
        // reset runs before the entity is cleared, so an unbound card recomputes share here.
        if (entity == null) {
            updateShareButton();
        }
    }

    @Override
    protected void bind(MediaEntity entity) {
        // Assumes every entity bound to this card is a RealTimesGroup; any other type throws
        // ClassCastException.
        RealTimesGroup rtGroup = (RealTimesGroup) entity;
        final int sceneCount = rtGroup.getSceneCount();

        Resources res = getResources();
        List<URL> thumbnails = rtGroup.getThumbnailURLs(1);
        int thumbnailCount = thumbnails.size();

        boolean isSaved = rtGroup.isSaved();
        int titleResId;

        // Premium wins over saved: a group that is both gets the premium title.
        if (rtGroup.isPremium()) {
            titleResId = R.string.story_card_title_premium_story;
        } else if (isSaved) {
            titleResId = R.string.story_card_title_saved_story;
        } else {
            titleResId = R.string.story_card_title_suggested_story;
        }

        titleView.setText(titleResId);
        updateHideButton();

        // Only the first URL is used; an empty list leaves the thumbnail without an image.
        thumbnailView.setImageURL((thumbnailCount > 0) ? thumbnails.get(0) : null);

        String line1Text = rtGroup.getSummaryText();
        String locationText = rtGroup.getLocationName();

        String sceneText;

        // Exactly one scene picks the singular format string; zero and larger counts use the
        // plural one.
        if (sceneCount == 1) {
            sceneText = String.format(res.getString(R.string.cv_rt_scene), sceneCount);
        } else {
            sceneText = String.format(res.getString(R.string.cv_rt_scenes), sceneCount);
        }

        if (line1Text == null) {
            line1Text = "";
        }

        if (locationText == null) {
            locationText = "";
        }

        String line2Text = "";

        // The location is followed by six spaces of padding before the scene text and is dropped
        // entirely when empty: location "Paris" with 3 scenes gives "Paris", six spaces, then the
        // plural scene text, while no location gives the scene text alone.
        if (locationText.length() > 0) {
            line2Text += locationText + "      ";
        }

        line2Text += sceneText;

        infoLine1View.setText(line1Text);
        infoLine2View.setText(line2Text);

        updateShareButton();
    }

    @Override
    public void clearThumbnail() {
        thumbnailView.cancelImageLoading();
    }

    @Override
    protected void setSelectedState(boolean selected) {
        selectButton.setSelected(selected);
    }

    @Override
    protected void setSelectionMode(boolean selectionMode) {
        selectButton.setVisibility((selectionMode) ? View.VISIBLE : View.GONE);

        updateHideButton();

        // Edit is both disabled and made unclickable in selection mode; share is only made
        // unclickable here, its enabled state coming from updateShareButton, which also checks
        // premium.
        boolean disableEditAndShare = selectionMode;

        editButton.setEnabled(!disableEditAndShare);
        editButton.setClickable(!disableEditAndShare);

        shareButton.setClickable(!disableEditAndShare);
        updateShareButton();

        updateLongClickListeners();
        updateClickListeners();
    }

    /**
     * Share is enabled only outside selection mode, with an entity bound, and when that entity is
     * not premium.
     */
    private void updateShareButton() {
        shareButton.setEnabled(!isInSelectionMode() && (this.mediaEntity != null) &&
                !((RealTimesGroup) this.mediaEntity).isPremium());
    }

    private void updateHideButton() {
        RealTimesGroup group;
        boolean hidden;

        // The hide button shows only for a bound, unsaved group outside selection mode.
        if (this.mediaEntity != null) {
            group = (RealTimesGroup) this.mediaEntity;
            hidden = isInSelectionMode() || group.isSaved();
        } else {
            hidden = true;
        }

        hideButton.setVisibility((hidden) ? View.GONE : View.VISIBLE);
    }

    private void updateClickListeners() {
        boolean inSelectionMode = isInSelectionMode();

        // In selection mode all three targets route taps to the select listener; otherwise only
        // target 4 gets the content listener and the other two get none.
        getClickTarget(4).setOnClickListener(
                inSelectionMode ? selectClickListener : contentClickListener);
        getClickTarget(0).setOnClickListener(
                inSelectionMode ? selectClickListener : null);
        getClickTarget(2).setOnClickListener(
                inSelectionMode ? selectClickListener : null);
    }

    private void updateLongClickListeners() {
        boolean inSelectionMode = isInSelectionMode();

        // Long clicks work the other way round: outside selection mode all three targets use the
        // content long-click listener, and in selection mode none do.
        getClickTarget(4).setOnLongClickListener(
                inSelectionMode ? null : contentLongClickListener);
        getClickTarget(0).setOnLongClickListener(
                inSelectionMode ? null : contentLongClickListener);
        getClickTarget(2).setOnLongClickListener(
                inSelectionMode ? null : contentLongClickListener);
    }
}
