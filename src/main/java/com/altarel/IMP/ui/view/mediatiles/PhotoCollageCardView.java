/*
 * Shows one PhotoCollage as a card: a thumbnail, an info line over a gradient shadow, and hide,
 * select, edit and share buttons. The child views are looked up in onFinishInflate, so every
 * setter and callback that touches them needs an inflated card. setCollage either binds the
 * collage's artwork and text or resets the views when given null. When CardView reports a change
 * in selectable mode, panel clicks are routed to the select listener instead of the content
 * listener, long clicks are dropped, and edit, share and hide are switched off.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.IMP.activity.photocollageeditor.PhotoCollage;
import com.altarel.IMP.ui.view.ImageCancelable;
import com.altarel.RealPlayerCloud.R;

/**
 * Card view for {@link PhotoCollage} instances.
 */
public final class PhotoCollageCardView extends CardView implements ImageCancelable {
    /**
     * The bound collage, or null after setCollage(null). The hide button and share enablement both
     * check it, so they must be refreshed whenever it changes.
     */
    private PhotoCollage collage;
    private ImageView storyTypeIcon;
    private TextView titleText;
    private ImageButton hideButton;
    private ImageButton selectButton;
    private PhotoCollageCardImageView thumbnail;
    private LinearLayout textShadow;
    private TextView infoLine1;
    private Button editButton;
    private Button shareButton;
    /**
     * The three listeners below are kept in fields because the panel they end up on depends on
     * selectable mode and is reassigned in updateClickListeners and updateLongClickListeners. The
     * edit, hide and share listeners go straight onto their buttons and are not stored.
     */
    private View.OnClickListener contentClickListener;
    private View.OnLongClickListener contentLongClickListener;
    private View.OnClickListener selectClickListener;

    public PhotoCollageCardView(Context context) {
        this(context, null);
    }

    public PhotoCollageCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoCollageCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void cancelImageLoading() {
        // thumbnail is only assigned in onFinishInflate, so this can be called only on an inflated
        // card.
        thumbnail.cancelImageLoading();
    }

    public PhotoCollage getCollage() {
        return collage;
    }

    @Override
    public void noteArtworkDidChange() {
        // With no collage bound this does nothing. Clearing the thumbnail is left to onBindToNull.
        if (collage != null) {
            thumbnail.setImageURL(collage.getThumbnailURL());
            thumbnail.setPlaceholderLayout(collage.getPlaceholderLayout());
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        storyTypeIcon = (ImageView) findViewById(R.id.story_type_icon);
        // The title is looked up with an id from a library's resource class, not from the app's
        // own R.
        titleText = (TextView) findViewById(com.facebook.core.R.id.title);
        hideButton = (ImageButton) findViewById(R.id.hide_button);
        selectButton = (ImageButton) findViewById(R.id.select_button);
        thumbnail = (PhotoCollageCardImageView) findViewById(R.id.thumbnail);
        textShadow = (LinearLayout) findViewById(R.id.text_shadow);
        infoLine1 = (TextView) findViewById(R.id.info_line_1);
        editButton = (Button) findViewById(R.id.edit_button);
        shareButton = (Button) findViewById(R.id.share_button);
    }

    @Override
    protected void onSelectableChanged(boolean selectable) {
        // The helpers called below read isSelectable() rather than the parameter, so they rely on
        // it already returning the new value when this callback runs.
        selectButton.setVisibility(selectable ? VISIBLE : GONE);

        updateHideButtonVisibility();

        // In selectable mode edit is both disabled and made unclickable. Share is only made
        // unclickable here, because its enabled state also depends on the collage and is computed
        // in updateShareButtonEnabled.
        editButton.setEnabled(!selectable);
        editButton.setClickable(!selectable);

        shareButton.setClickable(!selectable);
        updateShareButtonEnabled();

        updateLongClickListeners();
        updateClickListeners();
    }

    @Override
    protected void onSelectedChanged(boolean selected) {
        selectButton.setSelected(selected);
    }

    public void setCollage(PhotoCollage collage) {
        this.collage = collage;

        // A null collage resets the icon, texts and thumbnail. A non-null one is bound through
        // bindCollage, which does not touch the title or the story icon.
        if (this.collage == null) {
            onBindToNull();
        } else {
            bindCollage(this.collage);
        }
    }

    public void setOnContentClickListener(View.OnClickListener listener) {
        this.contentClickListener = listener;

        updateClickListeners();
    }

    public void setOnContentLongClickListener(View.OnLongClickListener listener) {
        this.contentLongClickListener = listener;

        updateLongClickListeners();
    }

    public void setOnEditClickListener(View.OnClickListener listener) {
        editButton.setOnClickListener(listener);
    }

    public void setOnHideClickListener(View.OnClickListener listener) {
        hideButton.setOnClickListener(listener);
    }

    public void setOnSelectClickListener(View.OnClickListener listener) {
        this.selectClickListener = listener;

        // The select listener goes onto the select button directly and is also kept so that panel
        // clicks can use it in selectable mode.
        selectButton.setOnClickListener(listener);

        updateClickListeners();
    }

    public void setOnShareClickListener(View.OnClickListener listener) {
        shareButton.setOnClickListener(listener);
    }

    /**
     * Only visibility changes here. Enabled and clickable states stay under the control of the
     * selectable logic.
     */
    public void setShowsActionButtons(final boolean show) {
        final int visibility = show ? VISIBLE : GONE;

        editButton.setVisibility(visibility);
        shareButton.setVisibility(visibility);
    }

    private void bindCollage(final PhotoCollage collage) {
        updateHideButtonVisibility();

        noteArtworkDidChange();

        String collageText = collage.getInfoText();
        // A null info text is treated as empty, so the gradient shadow is removed rather than
        // drawn behind nothing.
        if (collageText == null) {
            collageText = "";
        }

        infoLine1.setText(collageText);

        if (collageText.length() > 0) {
            // The gradient is used only when there is text to keep readable. A background color of
            // 0 is fully transparent in ARGB.
            textShadow.setBackgroundResource(R.drawable.bkg_gradient_vert_black_00_99);
        } else {
            textShadow.setBackgroundColor(0);
        }

        // buttons
        updateShareButtonEnabled();
    }

    private void onBindToNull() {
        storyTypeIcon.setImageResource(R.drawable.img_card_story);
        titleText.setText("");
        infoLine1.setText("");
        thumbnail.setImageURL(null);
        thumbnail.setPlaceholderLayout(null);

        updateHideButtonVisibility();
        updateShareButtonEnabled();
    }

    private void updateClickListeners() {
        boolean selectable = isSelectable();

        // Outside selectable mode, panels 4 and 0 open the content and panel 2 gets no click
        // listener. In selectable mode all three call the select listener.
        getPanelView(4).setOnClickListener(selectable ? selectClickListener : contentClickListener);
        getPanelView(0).setOnClickListener(selectable ? selectClickListener : contentClickListener);
        getPanelView(2).setOnClickListener(selectable ? selectClickListener : null);
    }

    private void updateHideButtonVisibility() {
        // The hide button is visible only when the card is not selectable and a collage is bound.
        hideButton.setVisibility(!isSelectable() && collage != null ? VISIBLE : GONE);
    }

    private void updateLongClickListeners() {
        boolean selectable = isSelectable();

        // Long clicks reach the content listener on all three panels only outside selectable mode.
        // In selectable mode they are cleared.
        getPanelView(4).setOnLongClickListener(selectable ? null : contentLongClickListener);
        getPanelView(0).setOnLongClickListener(selectable ? null : contentLongClickListener);
        getPanelView(2).setOnLongClickListener(selectable ? null : contentLongClickListener);
    }

    private void updateShareButtonEnabled() {
        // Share is enabled only when all of these hold: the card is not selectable, a collage is
        // bound, and that collage is not marked.
        boolean shareEnabled = !isSelectable() && collage != null && !collage.isMarked();
        shareButton.setEnabled(shareEnabled);
    }
}
