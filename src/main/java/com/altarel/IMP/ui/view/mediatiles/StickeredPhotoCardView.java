/*
 * Shows one EditorModel as a card: a thumbnail from its artwork URL and placeholder layout, its
 * display name over a shaded strip, and edit, share, hide and select buttons. Child views are
 * looked up once in onFinishInflate, so binding and the listener setters rely on inflation having
 * finished. setStickeredPhoto either fills the card from the model or resets it to a blank state.
 * The selectable state from CardView drives onSelectableChanged, which swaps button visibility and
 * enablement and reroutes clicks on panels 4, 0 and 2 between the stored content listeners and the
 * select listener.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.IMP.activity.stickeredphotoeditor.EditorModel;
import com.altarel.IMP.ui.view.ImageCancelable;
import com.altarel.RealPlayerCloud.R;

public final class StickeredPhotoCardView extends CardView implements ImageCancelable {
    /**
     * Bound model; null means the card shows its blank state, and the hide and share button states
     * are derived from whether it is set.
     */
    private EditorModel stickeredPhoto;

    private TextView title;
    private StickeredPhotoCardImageView thumbnail;
    private LinearLayout textShadow;
    private TextView infoLine1;
    private Button editButton;
    private Button shareButton;
    private ImageView storyTypeIcon;
    private ImageButton hideButton;
    private ImageButton selectButton;

    /**
     * Kept in fields because the panels drop these listeners during selection mode;
     * updateLongClickListeners and updateClickListeners reattach them when selection ends.
     */
    private View.OnLongClickListener contentLongClickListener;
    private View.OnClickListener contentClickListener;
    private View.OnClickListener selectClickListener;

    public StickeredPhotoCardView(Context context) {
        this(context, null);
    }

    public StickeredPhotoCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickeredPhotoCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Called only after setStickeredPhoto has assigned the field, because updateHideButton,
     * noteArtworkDidChange and updateShareEnabled read the field rather than this argument.
     */
    private void bindStickeredPhoto(EditorModel stickeredPhoto) {
        updateHideButton();
        noteArtworkDidChange();

        String displayName = stickeredPhoto.getDisplayName();
        // A null name is treated as empty, so the shade below is cleared instead of being drawn
        // behind no text.
        if (displayName == null) {
            displayName = "";
        }

        infoLine1.setText(displayName);

        // Any non-empty name gets the vertical gradient behind it; an empty name leaves the strip
        // transparent.
        if (0 < displayName.length()) {
            textShadow.setBackgroundResource(R.drawable.bkg_gradient_vert_black_00_99);
        } else {
            textShadow.setBackgroundColor(Color.TRANSPARENT);
        }

        updateShareEnabled();
    }

    /**
     * Clears text, icon and thumbnail; with the field already null, hide becomes GONE and share is
     * disabled.
     */
    private void onBindToNull() {
        storyTypeIcon.setImageResource(R.drawable.img_card_story);
        title.setText("");
        infoLine1.setText("");
        thumbnail.setImageURL(null);
        thumbnail.setPlaceholderLayout(null);
        updateHideButton();
        updateShareEnabled();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        storyTypeIcon = findViewById(R.id.story_type_icon);
        title = findViewById(com.facebook.core.R.id.title);

        hideButton = findViewById(R.id.hide_button);
        selectButton = findViewById(R.id.select_button);
        thumbnail = findViewById(R.id.thumbnail);
        textShadow = findViewById(R.id.text_shadow);
        infoLine1 = findViewById(R.id.info_line_1);
        editButton = findViewById(R.id.edit_button);
        shareButton = findViewById(R.id.share_button);
    }

    @Override
    protected void onSelectableChanged(boolean selectable) {
        // In selection mode the select button appears, hide disappears, edit and share stop
        // responding, and panel clicks go to the select listener.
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

        // Long presses are removed from all three panels while selectable, so a press there only
        // selects.
        getPanelView(4)
                .setOnLongClickListener(selectable ? null : contentLongClickListener);
        getPanelView(0).setOnLongClickListener(selectable ? null : contentLongClickListener);
        getPanelView(2).setOnLongClickListener(selectable ? null : contentLongClickListener);
    }

    private void updateHideButton() {
        int visibility = isSelectable() || (null == stickeredPhoto) ? View.GONE : View.VISIBLE;
        hideButton.setVisibility(visibility);
    }

    private void updateShareEnabled() {
        // Share needs a bound model that is not marked and a card outside selection mode; a marked
        // photo keeps share disabled even when not selecting.
        shareButton.setEnabled(!isSelectable() && (null != stickeredPhoto) && !stickeredPhoto.isMarked());
    }

    public EditorModel getStickeredPhoto() {
        return stickeredPhoto;
    }

    @Override
    public void cancelImageLoading() {
        thumbnail.cancelImageLoading();
    }

    @Override
    public void noteArtworkDidChange() {
        // Without a model the thumbnail keeps whatever it last showed; onBindToNull is what clears
        // it.
        if (null != stickeredPhoto) {
            thumbnail.setImageURL(stickeredPhoto.getArtworkURL());
            thumbnail.setPlaceholderLayout(stickeredPhoto.getPlaceholderLayout());
        }
    }

    public void setOnContentClickListener(View.OnClickListener listener) {
        contentClickListener = listener;
        updateClickListeners();
    }

    public void setOnContentLongClickListener(View.OnLongClickListener listener) {
        contentLongClickListener = listener;
        updateLongClickListeners();
    }

    public void setOnEditClickListener(View.OnClickListener listener) {
        editButton.setOnClickListener(listener);
    }

    public void setOnHideClickListener(View.OnClickListener listener) {
        hideButton.setOnClickListener(listener);
    }

    public void setOnSelectClickListener(View.OnClickListener listener) {
        // The select button always gets this listener directly; the panels get it through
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

    public void setStickeredPhoto(EditorModel stickeredPhoto) {
        this.stickeredPhoto = stickeredPhoto;
        if (null != this.stickeredPhoto) {
            bindStickeredPhoto(this.stickeredPhoto);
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
